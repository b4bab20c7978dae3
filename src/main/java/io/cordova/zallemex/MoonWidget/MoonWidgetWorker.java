/*
 * Background job run by WorkManager that calls MoonWidget.getExtendedMoonInfo only when at least
 * 15 minutes have passed since a time stored in shared preferences. A thrown exception asks
 * WorkManager to retry. A skipped run or a completed call reports success.
 */
package io.cordova.zallemex.MoonWidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MoonWidgetWorker extends Worker {
    private static final String TAG = "MoonWidgetWorker";
    private static final String PREFS_NAME = "MoonWidgetPrefs";
    private static final String KEY_LAST_UPDATE = "last_update_time";
    /**
     * Equals 900,000 ms, and the product fits in an int before it widens to long.
     */
    private static final long UPDATE_INTERVAL = 15 * 60 * 1000; // 15 mins

    public MoonWidgetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Worker started - checking if update needed");
        Context context = getApplicationContext();

        if (shouldFetchNewData(context)) {
            try {
                Log.d(TAG, "Fetching fresh data from API");
                MoonWidget.getExtendedMoonInfo(context);

                Log.d(TAG, "Worker completed successfully");
                return Result.success();
            } catch (Exception e) {
                Log.e(TAG, "Worker failed: " + e.getMessage());
                // With retry, WorkManager reruns this work after its backoff delay instead of
                // waiting for the next period.
                return Result.retry();
            }
        } else {
            Log.d(TAG, "Skipping API call - data is still fresh");
            return Result.success();
        }
    }

    private boolean shouldFetchNewData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the first run always fetches. This class only reads
        // the key. If the clock moves back so that now is earlier than the stored time, the
        // difference is negative and no fetch happens.
        long lastUpdateTime = prefs.getLong(KEY_LAST_UPDATE, 0);
        long currentTime = System.currentTimeMillis();
        long timeSinceLastUpdate = currentTime - lastUpdateTime;
        boolean shouldFetch = timeSinceLastUpdate >= UPDATE_INTERVAL;
        Log.d(TAG, "Last update: " + (timeSinceLastUpdate / 1000) + " seconds ago");
        Log.d(TAG, "Should fetch new data: " + shouldFetch);
        return shouldFetch;
    }
}
