/*
 * Registers or cancels one WorkManager job that runs MoonWidgetWorker every 15 minutes, and only
 * while the device has a network connection. The job is keyed by a unique name, so both methods
 * act on the same single job.
 */
package io.cordova.zallemex.MoonWidget;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class MoonWidgetScheduler {
    private static final String TAG = "MoonWidget Scheduler";
    private static final String WORK_TAG = "MoonWidgetPeriodicWork";

    public static void schedulePeriodicWork(Context context) {
        Log.d(TAG, "Scheduling periodic work every 15 min...");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                MoonWidgetWorker.class,
                15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(WORK_TAG)
                .build();

        // With KEEP, calling this again while the job exists leaves the existing schedule alone
        // instead of restarting its 15-minute period.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        WORK_TAG,
                        ExistingPeriodicWorkPolicy.KEEP,
                        workRequest);

        Log.d(TAG, "Periodic work scheduled successfully");
    }

    public static void cancelPeriodicWork(Context context) {
        Log.d(TAG, "Cancelling periodic work...");
        // Cancels by the same unique name that was used when enqueuing, so the tag is not needed
        // here.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_TAG);
        Log.d(TAG, "Periodic work cancelled");
    }
}
