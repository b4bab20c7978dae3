/*
 * Registers or cancels a single WorkManager job that runs PlanetaryWidgetWorker every 15 minutes,
 * the shortest period WorkManager allows, and only while a network connection is available. Both
 * methods address the job by the same unique name.
 */
package io.cordova.zallemex.PlanetaryWidget;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class PlanetaryWidgetScheduler {
    private static final String TAG = "PlanetaryScheduler";
    private static final String WORK_TAG = "PlanetaryWidgetPeriodicWork";

    public static void schedulePeriodicWork(Context context) {
        Log.d(TAG, "Scheduling periodic work every 15 minutes...");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                PlanetaryWidgetWorker.class,
                15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(WORK_TAG)
                .build();

        // KEEP leaves an already enqueued job and its timing in place, so repeated calls do not
        // reset the 15-minute period or add a second job.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        WORK_TAG,
                        ExistingPeriodicWorkPolicy.KEEP,
                        workRequest);

        Log.d(TAG, "Periodic work scheduled successfully - will check every 15 minutes");
    }

    public static void cancelPeriodicWork(Context context) {
        Log.d(TAG, "Cancelling periodic work...");
        // Cancelling by the unique name stops future runs. The tag added to the request is not
        // used for this.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_TAG);
        Log.d(TAG, "Periodic work cancelled");
    }
}
