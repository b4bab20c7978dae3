/*
 * Keeps the widget's planetary-hours list current on WorkManager. doWork reads the time of the
 * last successful fetch from "PlanetaryWidgetPrefs" and either redraws from cache or calls
 * fetchPlanetaryData and blocks on the latch it returns. A successful response records the fetch
 * time, caches the hours and title in "FlutterSharedPreferences", schedules a one-time run for the
 * next hour's start, and pushes the new title to every widget instance, which makes each list
 * factory reload. Any other outcome redraws from the cache, leaves the timestamp stale, and so
 * makes doWork return retry.
 */
package io.cordova.zallemex.PlanetaryWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import io.cordova.zallemex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Refreshes planetary hours. It calls the API only when the last successful fetch is at least
 * MIN_UPDATE_INTERVAL old, and otherwise redraws from cache. A fetch is waited for, and one that
 * fails asks WorkManager for a retry.
 */
public class PlanetaryWidgetWorker extends Worker {
    private static final String TAG = "PlanetaryWidgetWorker";
    private static final String PREFS_NAME = "PlanetaryWidgetPrefs";
    private static final String KEY_LAST_UPDATE = "last_planetary_update";
    private static final String WORK_NAME_PLANETARY = "PlanetaryWidgetUpdate";
    /**
     * 15 × 60 × 1000 = 900,000 ms; the product fits in int before it is widened to long.
     */
    private static final long MIN_UPDATE_INTERVAL = 15 * 60 * 1000; // 15 minutes in milliseconds

    public PlanetaryWidgetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Worker started");

        Context context = getApplicationContext();

        // Check if we should fetch new data
        if (shouldFetchNewData(context)) {
            // Waits for the response; only a successful one records its time.
            try {
                // await blocks this worker thread until one of the two callbacks has counted the
                // latch down.
                fetchPlanetaryData(context).await();
            } catch (InterruptedException e) {
                // An interruption during the wait gives up on this run and asks WorkManager to
                // retry.
                return Result.retry();
            }
            // The timestamp is written only on a successful response, so re-checking it tells the
            // outcome: fresh data gives success, and an unchanged old timestamp gives retry.
            return shouldFetchNewData(context) ? Result.retry() : Result.success();
        } else {
            Log.d(TAG, "Skipping API call - data is still fresh (less than 15 minutes old)");
            // Still update the widget with cached data
            updateWidgetFromCache(context);
            // Returns success even when the cache is empty, because updateWidgetFromCache only
            // logs that case.
            return Result.success();
        }
    }

    private boolean shouldFetchNewData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A default of 0 means no fetch has ever succeeded, so the difference is huge and a fetch
        // happens.
        long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0);
        long currentTime = System.currentTimeMillis();
        // If the stored time is later than the current clock, the difference is negative and no
        // fetch is made until the interval has passed.
        long timeSinceLastUpdate = currentTime - lastUpdate;

        boolean shouldFetch = timeSinceLastUpdate >= MIN_UPDATE_INTERVAL;

        // Integer division gives whole minutes, so 899,999 ms is shown as 14 minutes.
        Log.d(TAG, "Last update: " + (timeSinceLastUpdate / 1000 / 60) + " minutes ago. Should fetch: " + shouldFetch);

        return shouldFetch;
    }

    /**
     * Parses the target as UTC, yyyy-MM-dd'T'HH:mm:ss, and runs the worker once after the delay.
     * For example, a start 25 minutes ahead gives a delay of 1,500,000 ms. A past target schedules
     * nothing, and text that cannot be parsed is only logged.
     */
    public static void scheduleExactUpdate(Context context, String nextHourStartTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date nextTime = sdf.parse(nextHourStartTime);

            long currentTime = System.currentTimeMillis();
            long nextTimeInMillis = nextTime.getTime();
            long delay = nextTimeInMillis - currentTime;

            if (delay < 0) {
                Log.d(TAG, "Target time is in the past, skipping schedule");
                return;
            }

            // Drops any pending run under the same unique name before the new one is queued.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_PLANETARY);

            // The run also waits for a network connection, so it can start later than the target
            // time.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PlanetaryWidgetWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .build();

            // REPLACE keeps at most one pending update under this name.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME_PLANETARY,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
            );

            // The log prints the target in the device's time zone, while the input was UTC.
            Log.d(TAG, "Next update scheduled for: " +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(nextTimeInMillis)));

        } catch (ParseException e) {
            Log.e(TAG, "Error scheduling exact update", e);
        }
    }

    /**
     * The cached JSON is only checked for presence here; the rows themselves are rebuilt by the
     * list factory when it reloads the same key. The title falls back to "Planetary Hours" when
     * none was stored.
     */
    public static void updateWidgetFromCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String planetHourJson = prefs.getString("planetHours", null);
        String planetaryNightText = prefs.getString("planetaryNightText", "Planetary Hours");

        Log.d(TAG, "Loading from cache - Data exists: " + (planetHourJson != null));

        if (planetHourJson != null && !planetHourJson.isEmpty()) {
            try {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planetary_widget);
                views.setTextViewText(R.id.planetaryText, planetaryNightText);

                // Notify the list to update
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisWidget = new ComponentName(context, PlanetaryWidget.class);
                // Covers every placed instance of PlanetaryWidget; with none placed, the array is
                // empty and the calls below affect nothing.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                // A partial update keeps each instance's list adapter and clicks. The notify that
                // follows triggers onDataSetChanged in each list factory.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);

                Log.d(TAG, "Widget updated from cache successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error updating widget from cache", e);
            }
        } else {
            Log.w(TAG, "No cached data available");
        }
    }

    /**
     * Returns a latch that is released once the response or failure has been handled.
     */
    public static CountDownLatch fetchPlanetaryData(Context context) {
        // Builds the request from stored location and offset plus the device's current date and
        // time, then sends it asynchronously.
        Log.d(TAG, "Fetching planetary data from API");

        final SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE
        );
        String lat = prefs.getString("flutter.lat", null);
        String lng = prefs.getString("flutter.lng", null);
        String town = prefs.getString("flutter.town", null);

        // The stored offset is in hours and is converted to minutes; for example "5.5" becomes
        // 330.0.
        String offset = prefs.getString("flutter.offset", null);
        float offsetInMinutes;
        if (offset == null) {
            TimeZone timeZone = TimeZone.getDefault();
            int offsetMillis = timeZone.getOffset(System.currentTimeMillis());
            // Integer division happens before the float conversion, so an offset of 19,800,000 ms
            // becomes 330.
            offsetInMinutes = offsetMillis / 60000;
        } else {
            offsetInMinutes = Float.parseFloat(offset) * 60;
        }

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        String date = new SimpleDateFormat("M/d/yyyy", Locale.getDefault()).format(new Date());
        // Days 10 through 19 divide to 1 and always get "th", covering 11th, 12th and 13th;
        // otherwise the last digit decides, so 21 gives "st", 22 "nd", 23 "rd" and 24 "th".
        String suffix = day / 10 == 1 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
        // The suffix is wrapped in quotes so the pattern prints it literally, for example "March
        // 21st 2025 14:05" under an English locale.
        String dateStr = new SimpleDateFormat("MMMM d'" + suffix + "' yyyy HH:mm", Locale.getDefault()).format(new Date());

        // An unset coordinate is sent as null, while a malformed one throws NumberFormatException
        // before any request is made or latch exists.
        Double latitude = lat != null ? Double.parseDouble(lat) : null;
        Double longitude = lng != null ? Double.parseDouble(lng) : null;

        PlanetaryRequest request = new PlanetaryRequest(day, month, year, latitude, longitude, town, time, offsetInMinutes, date, dateStr);

        // The count is 1, and each callback counts down once after its handling, which releases
        // doWork's wait.
        final CountDownLatch done = new CountDownLatch(1);
        RBRestClient.getClient().getExtendedPlanetaryInfo(request).enqueue(new Callback<PlanetaryResponse>() {
            @Override
            public void onResponse(Call<PlanetaryResponse> call, Response<PlanetaryResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    PlanetaryResponse apiResponse = response.body();
                    List<PlanetHour> planetHourList = apiResponse.getPlanetHours();

                    // Update last fetch time
                    SharedPreferences prefsTime = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // The fetch time is recorded before the data is cached, and it is what later
                    // makes shouldFetchNewData return false.
                    prefsTime.edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply();

                    Log.d(TAG, "API fetch successful - cache timestamp updated");

                    // Schedule next update at the start of next planetary hour
                    String nextHourStart = findNextPlanetaryHourStart(planetHourList);
                    if (nextHourStart != null) {
                        scheduleExactUpdate(context, nextHourStart);
                    }

                    // Save to cache
                    SharedPreferences.Editor editor = prefs.edit();
                    Gson gson = new Gson();
                    editor.putString("planetHours", gson.toJson(planetHourList));
                    editor.putString("planetaryResponse", gson.toJson(apiResponse));

                    String planetaryNight = apiResponse.getNight() != null ?
                            apiResponse.getNight() : "Planetary";
                    // updateWidgetFromCache reads this text as the title when it redraws without a
                    // fetch.
                    editor.putString("planetaryNightText", planetaryNight + " Planetary Hours");
                    editor.apply();

                    Log.d(TAG, "Data cached successfully - " + planetHourList.size() + " hours");

                    // Update widget UI
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planetary_widget);
                    views.setTextViewText(R.id.planetaryText, planetaryNight + " Planetary Hours");
                    views.setViewVisibility(R.id.listView, View.VISIBLE);
                    // The list is bound to PlanetaryWidgetService again with a partial update,
                    // which leaves other parts of each instance's layout untouched.
                    views.setRemoteAdapter(R.id.listView, new Intent(context, PlanetaryWidgetService.class));

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisWidget = new ComponentName(context, PlanetaryWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                    // Makes each list factory's onDataSetChanged reload the JSON stored just
                    // above.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);

                    Log.d(TAG, "Widget updated successfully with fresh data");

                } else {
                    Log.e(TAG, "API response unsuccessful: " + response.code() + " " + response.message());
                    // Fall back to cached data
                    updateWidgetFromCache(context);
                }
                done.countDown();
            }

            @Override
            public void onFailure(Call<PlanetaryResponse> call, Throwable t) {
                Log.e(TAG, "API call failed: " + t.getMessage(), t);
                // Fall back to cached data
                updateWidgetFromCache(context);
                done.countDown();
            }
        });
        return done;
    }

    /**
     * Returns the start of the first hour, in list order, whose start is later than now. If none
     * is later, it returns the last hour's end plus 5 minutes in the same UTC format, and it
     * returns null for a null or empty list or a date that cannot be parsed.
     */
    private static String findNextPlanetaryHourStart(List<PlanetHour> planetHours) {
        if (planetHours == null || planetHours.isEmpty()) {
            return null;
        }

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Find the first planetary hour that starts after now
            for (PlanetHour hour : planetHours) {
                Date start = sdf.parse(hour.getStart());
                if (start.after(now)) {
                    Log.d(TAG, "Next planetary hour: " + hour.getName() + " at " + hour.getStart());
                    return hour.getStart();
                }
            }

            // If no upcoming planetary hour found, schedule for end of day + 5 minutes
            Date endOfDay = sdf.parse(planetHours.get(planetHours.size() - 1).getEnd());

            // Add 5 minutes to trigger new data fetch when everything has ended
            Calendar cal = Calendar.getInstance();
            cal.setTime(endOfDay);
            cal.add(Calendar.MINUTE, 5);

            // Formatting with the same UTC formatter gives a string that scheduleExactUpdate
            // parses back as UTC.
            String scheduledTime = sdf.format(cal.getTime());
            Log.d(TAG, "Scheduling for end of day + 5 minutes: " + scheduledTime);
            return scheduledTime;

        } catch (ParseException e) {
            Log.e(TAG, "Error parsing planetary hour dates", e);
            return null;
        }
    }
}
