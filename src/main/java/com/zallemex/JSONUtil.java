/*
 * Performs HTTP GET requests with the Apache DefaultHttpClient. It returns the response either as
 * a BufferedReader or as a parsed org.json JSONObject. JSONCall runs getJSONfromURL only when
 * isOnline is true, and GetJSONPairs builds on JSONCall. A failure in any stage is logged under
 * "log_tag" and shows up as a null or empty result rather than an exception, so callers must check
 * for that. getJSONMap also parses the text into the inner Container and Node classes.
 */
package com.zallemex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission. A network that is still
     * connecting counts as online here, so a request can still fail after this returns true.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * methodParameters is appended after "/" unchanged, so it must already hold the method path
     * and query, e.g. base + "/GetEvents?...". Returns null when offline; otherwise it returns
     * whatever getJSONfromURL gives, which is itself null on errors.
     */
    public static JSONObject JSONCall(String serviceAddress,
                                      String methodParameters, Context context) {

        boolean online = isOnline(context);
        if (online) {
            return getJSONfromURL(serviceAddress + "/" + methodParameters, context);
        } else {
            return null;
        }
    }

    /**
     * Inner classes whose private fields Gson fills reflectively in getJSONMap. They declare no
     * accessors.
     */
    public class Container {
        private List<Node> nodes;
    }

    public class Node {
        private String item1;
        private String item2;
    }

    /**
     * Returns an empty list when offline, on a failed request, or when "d" is missing. A
     * non-object element makes getJSONObject throw JSONException out of the method. An item with
     * no keys makes keys().next() throw NoSuchElementException.
     */
    public static List<NameValue> GetJSONPairs(String serviceAddress, String methodParameters, Context context) throws JSONException {
        JSONObject json = JSONCall(serviceAddress, methodParameters, context);
        JSONArray results = null;
        List<NameValue> pairs = new ArrayList<NameValue>();
        if (json == null) {
            return pairs;
        }
        // Getting the result array
        try {
            results = json.getJSONArray("d");
        } catch (JSONException e) {
            e.printStackTrace();
            return pairs;
        }

        // first key of each item becomes a pair name
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            String value = o.keys().next();

            // The name is the item's first key, and the second argument is the same fixed literal
            // for every item.
            pairs.add(new NameValue(value, "dd"));
        }
        return pairs;
    }

    /**
     * The permit-all StrictMode policy keeps Android from rejecting network calls on the main
     * thread with NetworkOnMainThreadException. The policy stays on the calling thread after this
     * returns.
     */
    public static BufferedReader getJSONReader(String url, Context context) {
        InputStream is = null;
        BufferedReader reader = null;

        // make Strict Mode in thread policy
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // make GET request to the given URL
        try{
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            // execute throws on connection failure. The catch logs it and leaves is null.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
        }
        catch(Exception e){
            Log.e("log_tag", "Error in http connection "+e.toString());
        }

        // wrap response in a reader
        try{
            // With is null, the InputStreamReader constructor throws NullPointerException, which
            // is caught, so null is returned. The reader wraps the live response stream with an
            // 8-character buffer, and closing it is left to the caller.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
        }catch(Exception e){
            Log.e("log_tag", "Error converting result "+e.toString());
        }
        return reader;
    }

    /**
     * Performs the same fetch-and-read as getJSONfromURL and additionally parses the text into
     * Container, which is only printed. The returned object comes from the org.json parse. Each
     * stage logs its error and moves on, and the method ends with null when the JSONObject parse
     * fails.
     */
    public static JSONObject getJSONMap(String url, Context context) {
        InputStream is = null;
        StringBuilder sb = null;
        String json = "";
        BufferedReader reader = null;
        JSONObject jObj = null;

        // make GET request to the given URL
        try{
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
        }
        catch(Exception e){
            Log.e("log_tag", "Error in http connection "+e.toString());
        }

        // convert response to string
        try{

            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);

            sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            // json is assigned before the Gson step, so a Gson exception caught below does not
            // lose the text for the JSONObject parse.
            json = sb.toString();

            Gson gson = new Gson();
            Container container = gson.fromJson(json, Container.class);
            System.out.println(container);
        }catch(Exception e){
            Log.e("log_tag", "Error converting result "+e.toString());
        }

        // get Json object
        try{

            jObj = new JSONObject(json);
        }catch(JSONException e){
            Log.e("log_tag", "Error parsing data "+e.toString());
        }

        return jObj;
    }


    /**
     * Reads the whole body line by line, adding "\n" after each line, then parses it as a
     * JSONObject. The top level must be a JSON object: a top-level array makes the constructor
     * throw, and the method returns null. Network, read and parse errors are all logged and also
     * give null.
     */
    public static JSONObject getJSONfromURL(String url, Context context)  {

        InputStream is = null;
        StringBuilder sb = null;
        String json = "";

        // make GET request to the given URL
        try{
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
        }
        catch(Exception e){
            Log.e("log_tag", "Error in http connection "+e.toString());
        }

        // convert response to string
        // The reader, and with it the stream, is closed even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8)) {
            sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
        }catch(Exception e){
            Log.e("log_tag", "Error converting result "+e.toString());
        }

        // get Json object
        JSONObject jObj = null;
        try{
            // Reached even after a request or read failure, so this parse is the single point that
            // decides between an object and null.
            jObj = new JSONObject(json);
        }catch(JSONException e){
            Log.e("log_tag", "Error parsing data "+e.toString());
        }

        return jObj;
    }

}
