/*
 * Checks the moon's background refresh. Scheduling registers a periodic job with a 15-minute
 * interval that needs a connected network, and forcing its constraints and its period makes it run
 * and cache an answer. Two direct runs of the worker show that data younger than 15 minutes is
 * left alone, with success and no request, and that a fetch that throws ends in retry. Each test
 * starts with WorkManager started, Wi-Fi on and the recorded HTTP lines cleared.
 */
package io.cordova.zallemex.MoonWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.cordova.zallemex.WidgetHost;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class MoonRefreshTest {
    /**
     * Prefix of the request line the logging interceptor writes for a moon query; the query string
     * follows the question mark.
     */
    private static final String MOON_INFO = "--> GET https://api.starsync.example/API/Astrology/GetExtendedMoonInfo?";

    @Before
    public void setUp() {
        WidgetHost.startWorkManager();
        WidgetHost.setWifi(true);
        WidgetHost.HTTP.clear();
    }

    @Test
    public void scheduledWorkFetchesTheMoonEveryQuarterHourWhenConnected() throws Exception {
        MoonWidgetScheduler.schedulePeriodicWork(app());
        WorkInfo work = WidgetHost.work("MoonWidgetPeriodicWork");
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        driver.setAllConstraintsMet(work.getId());
        // Marking the period delay as met lets the periodic job run now instead of waiting out its
        // first interval.
        driver.setPeriodDelayMet(work.getId());
        assertTrue(WidgetHost.await(() -> WidgetHost.prefs("MoonWidgetPrefs").contains("cached_moon_data")));
        // A run attempt count of zero after the cache was filled shows the run did not end by
        // asking for a retry.
        assertEquals(0, WidgetHost.work("MoonWidgetPeriodicWork").getRunAttemptCount());
    }

    @Test
    public void freshDataIsSkipped() {
        WidgetHost.prefs("MoonWidgetPrefs").edit()
                .putLong("last_update_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(14)).commit();
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        // The check waits for background work to settle, so a request sent late would still be
        // caught.
        WidgetHost.settle();
        assertTrue(WidgetHost.sent(MOON_INFO).isEmpty());
    }

    @Test
    public void failedFetchAsksForARetry() {
        // An offset that was not stored as text cannot be read, and the fetch throws.
        WidgetHost.prefs("FlutterSharedPreferences").edit().putFloat("flutter.offset", 2f).commit();
        // A retry result, not a failure, tells WorkManager to run the job again with backoff.
        assertEquals(ListenableWorker.Result.retry(), worker().doWork());
    }

    private static MoonWidgetWorker worker() {
        // SynchronousExecutor runs the worker on the calling thread, so doWork returns its result
        // directly.
        return TestWorkerBuilder.from(app(), MoonWidgetWorker.class, new SynchronousExecutor()).build();
    }
}
