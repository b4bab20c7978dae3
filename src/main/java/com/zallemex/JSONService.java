/*
 * Builds request URLs for a remote calculation service, sends them through JSONUtil, and turns the
 * replies into app objects. GetEvents and GetEventsHistory go through JSONUtil.JSONCall, which
 * checks connectivity first, and then read the "d" array of the parsed JSONObject. QuickCalc,
 * QuickAspectCalc and GetMoonPhase take a reader from JSONUtil.getJSONReader and bind it with
 * Gson. The static serviceAddress is shared by every instance and static call. GetTimeZoneOffset
 * reads only the device clock.
 */
package com.zallemex;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONService {
    /**
     * Static, so GetEvents and GetEventsHistory use whatever value was last assigned here,
     * including by the String constructor. The three calc methods build full URLs of their own and
     * never read it.
     */
    private static String serviceAddress = "http://calc-service.example/services/astrocalc.svc" ;

    public JSONService() {
    }

    /**
     * Assigning the static field changes the base address for every later caller of the event
     * methods, not just for this instance.
     */
    public JSONService(String serviceAddress) {
        JSONService.serviceAddress = serviceAddress;
    }

    private static String locationParameters;
    private static String accelerationParameters;
    private static String activityRequestParameters;
    private static String loginParameters;

    /**
     * Returns an empty list when JSONCall yields null (offline or failed request). On a parse
     * error, any items added before it are kept and returned. Each map has the keys id, name and
     * amount. name joins Date and Amount with a space, so Date "x" and Amount "12.5" give "x
     * 12.5".
     */
    public static ArrayList<HashMap<String, String>> GetEvents(String activityid, Context context) {
        JSONObject json = null;
        ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
        String eventDetails = "GetEvents?userid=ddd&type=1&activityid=" + activityid;
        json = JSONUtil.JSONCall(serviceAddress, eventDetails, context);
        if (json == null) {
            return eventList;
        }
        try {
            // getJSONArray throws JSONException if "d" is missing or is not an array, and the
            // catch below only logs it.
            JSONArray jEvents = json.getJSONArray("d");
            for (int i = 0; i < jEvents.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject e = jEvents.getJSONObject(i);
                String date = e.getString("Date");
                String amount = e.getString("Amount");

                // Adding each child to HashList
                map.put("id", String.valueOf(e.getString("ActivityID")));
                map.put("name", date + " " + amount);
                map.put("amount", amount + "");
                eventList.add(map);
            }
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return eventList;

    }


    /**
     * Returns null when offline or on a request or parse error, and an empty list when the current
     * week is below 6.
     */
    public static List<Result> GetEventsHistory(String activityid, Context context) {
        JSONObject json = null;
        List<Result> results = new ArrayList<Result>();
        String eventDetails = "GetEvents?userid=ddd&activityid=" + activityid;
        json = JSONUtil.JSONCall(serviceAddress, eventDetails, context);
        if (json == null) {
            return null;
        }
        try {
            JSONArray jEvents = json.getJSONArray("d");
            // id counts added results from 1 upward, so it is a running index and not the week
            // number. If two events share one EventID, both are added and that week takes two ids.
            int id = 1;
            // get current week
            GregorianCalendar gCalendar = new GregorianCalendar();
            // WEEK_OF_YEAR follows the default locale's week rules. In the first days of January
            // it can report a week of the previous year, such as 52, which makes the loop below
            // run up to it.
            int week = gCalendar.get(Calendar.WEEK_OF_YEAR);
            // one result per week from week 6 up to the current week, 0.0 where no event matches
            for (int i = 6; i <= week; i++){
                // Example with the current week 8, events (EventID 6, Amount 3.0) and (EventID 8,
                // Amount 2.0): the results are (1, 3.0), (2, 0.0) for week 7, and (3, 2.0).
                boolean found = false;
                for (int j = 0; j < jEvents.length(); j++) {
                    JSONObject e = jEvents.getJSONObject(j);

                    // create result
                    if (e.getInt("EventID") == i) {
                        // getInt and getDouble throw JSONException for missing or non-numeric
                        // values, which abandons the whole list and leads to the null return
                        // below.
                        Result result = new Result(id, e.getDouble("Amount"));
                        id++;
                        found = true;
                        // add to list
                        results.add(result);
                    }
                }
                if (!found){
                    Result result = new Result(id, 0.0);
                    id++;
                    // add to list
                    results.add(result);
                }
            }

            return results;

        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return null;

    }


	/**
	 * Places the arguments into the query string without URL-encoding, so min is inserted exactly
	 * as given. hour is sent as offset and ampm as constraints. Returns null when getJSONReader
	 * returns null. Gson errors from malformed JSON are unchecked and propagate to the caller.
	 */
	public AstroData QuickCalc(int day, int month, int year, int hour,
			String min, int ampm, Context context) throws JSONException {

		String sDay = Integer.toString(day);
		String sMonth = Integer.toString(month);
		String sYear = Integer.toString(year);
		String sHour = Integer.toString(hour);
		String sMin = min;
		String sAmpm = Integer.toString(ampm);

		BufferedReader jsonReader;
		String url = "http://calc-service.example/Services/AstroCalc.svc/QuickCalc?day="
				+ sDay
				+ "&month="
				+ sMonth
				+ "&year="
				+ sYear
				+ "&offset="
				+ sHour
				+ "&time="
				+ sMin
				+ "&constraints="
				+ sAmpm + "&ver=1.1";
		// getJSONReader returns null when no response stream could be wrapped, and this method
		// treats that as no network.
		jsonReader = JSONUtil.getJSONReader(url, context);

		if (jsonReader != null) {
			Gson gson = new Gson();

			// Gson fills AstroData fields by member name, and fields absent from the response keep
			// their defaults. An empty body makes fromJson return null.
			AstroData astroData = gson.fromJson(jsonReader, AstroData.class);

			return astroData;
		} else {
			// net not active
			return null;
		}
	}

    /**
     * Sends the same query as QuickCalc, but to the QuickAspectCalc path and without the ver
     * parameter. It binds into the same AstroData type, so it has the same null and exception
     * behaviour.
     */
    public AstroData QuickAspectCalc(int day, int month, int year, int hour,
                               String min, int ampm, Context context) throws JSONException {

        String sDay = Integer.toString(day);
        String sMonth = Integer.toString(month);
        String sYear = Integer.toString(year);
        String sHour = Integer.toString(hour);
        String sMin = min;
        String sAmpm = Integer.toString(ampm);

        BufferedReader jsonReader;
        String url = "http://calc-service.example/Services/AstroCalc.svc/QuickAspectCalc?day="
                + sDay
                + "&month="
                + sMonth
                + "&year="
                + sYear
                + "&offset="
                + sHour
                + "&time="
                + sMin
                + "&constraints="
                + sAmpm;
        jsonReader = JSONUtil.getJSONReader(url, context);

        if (jsonReader != null) {
            Gson gson = new Gson();

            AstroData astroData = gson.fromJson(jsonReader, AstroData.class);

            return astroData;
        } else {
            // net not active
            return null;
        }
    }

    /**
     * Unlike the calc methods, constraints is fixed to "2" instead of coming from an argument. The
     * MoonInfo created first is replaced by the Gson result.
     */
    public MoonInfo GetMoonPhase(int day, int month, int year, int hour, String min, Context context) throws JSONException {

        String sDay = Integer.toString(day);
        String sMonth = Integer.toString(month);
        String sYear = Integer.toString(year);
        String sHour = Integer.toString(hour);
        String sMin = min;
        String sAmpm = "2";

        MoonInfo moonInfo = new MoonInfo();
        BufferedReader jsonReader;
        String url = "http://calc-service.example/services/astrocalc.svc/GetMoonPhase?day="
                + sDay
                + "&month="
                + sMonth
                + "&year="
                + sYear
                + "&offset="
                + sHour
                + "&time="
                + sMin
                + "&constraints="
                + sAmpm;
        jsonReader =  JSONUtil.getJSONReader(url,context);

        if (jsonReader != null){
            Gson gson = new Gson();

            moonInfo = gson.fromJson(jsonReader, MoonInfo.class);

            return moonInfo;
        }else{
            return null;
        }
    }

	/**
	 * Adds the raw zone offset and the current DST offset in milliseconds, negates the sum, and
	 * converts it with integer division. The sign is flipped back at the end. For UTC+5:30:
	 * 19800000 becomes -19800000, then -330 minutes, then -5 hours, so the method returns 5. The
	 * half hour is dropped because division truncates toward zero.
	 */
	public int GetTimeZoneOffset() {
		// get difference from UTC in millis
		Calendar now = Calendar.getInstance();

		int offsetMillis = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
		offsetMillis = -offsetMillis;
		int offsetMinutes = offsetMillis / 60000; // to minutes
		int offsetHours = offsetMinutes / 60; // to hours
        return -offsetHours;
	}
}
