/*
 * Runs PlanetaryWidgetWorker directly and checks its results. With stale data it fetches: an
 * out-of-range latitude of 95 ends in retry, while a valid place ends in success with planetHours
 * cached. With data under 15 minutes old, it redraws the widget from the Flutter cache without any
 * request. The test also checks that scheduleExactUpdate enqueues work needing a network at a
 * future UTC time and ignores a time already past.
 */
package io.cordova.zallemex.PlanetaryWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static io.cordova.zallemex.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import io.cordova.zallemex.R;
import io.cordova.zallemex.WidgetHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class PlanetaryRefreshTest {
    @Before
    public void setUp() {
        WidgetHost.startWorkManager();
        WidgetHost.setWifi(true);
        WidgetHost.HTTP.clear();
    }

    @Test
    public void staleWorkWaitsForTheHoursAndRetriesARefusal() {
        // A latitude of 95 lies outside -90..90, so no usable answer comes back and the worker
        // asks for a retry.
        WidgetHost.saveSettings("0", "95", "0", "Nowhere");
        assertEquals(ListenableWorker.Result.retry(), worker().doWork());
        WidgetHost.saveSettings("0", "51.5", "-0.12", "London");
        // After a valid place is stored, the same kind of worker succeeds and caches the hours.
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        assertTrue(WidgetHost.prefs("FlutterSharedPreferences").contains("planetHours"));
        WidgetHost.settle();
    }

    @Test
    public void freshWorkRedrawsFromTheCache() {
        WidgetHost.prefs("FlutterSharedPreferences").edit()
                .putString("planetHours", PlanetaryWidgetTest.CACHED_HOURS)
                .putString("planetaryNightText", "Cached Planetary Hours").commit();
        WidgetHost.prefs("PlanetaryWidgetPrefs").edit()
                .putLong("last_planetary_update", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(14)).commit();
        // With Wi-Fi off, adding the widget cannot fetch, so the text can only come from the
        // cache.
        WidgetHost.setWifi(false);
        int id = WidgetHost.addWidget(PlanetaryWidget.class);
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        assertEquals("Cached Planetary Hours", text(id, R.id.planetaryText));
        ListView list = WidgetHost.widgetView(id).findViewById(R.id.listView);
        // A click listener on the list shows that the redraw also wired the row clicks.
        assertNotNull(list.getOnItemClickListener());
        WidgetHost.settle();
        assertTrue(WidgetHost.sent(PlanetaryWidgetTest.PLANETARY).isEmpty());
    }

    @Test
    public void exactUpdateIsPlannedForAComingTimeOnly() throws Exception {
        // A time already past is dropped, so no work under this name exists.
        PlanetaryWidgetWorker.scheduleExactUpdate(app(), "2000-01-01T00:00:00");
        assertNull(WidgetHost.work("PlanetaryWidgetUpdate"));

        // Rounded down to whole seconds because the UTC string carries no milliseconds, so the
        // expected time matches what the worker parses.
        long inAnHour = System.currentTimeMillis() / 1000 * 1000 + TimeUnit.HOURS.toMillis(1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        PlanetaryWidgetWorker.scheduleExactUpdate(app(), utc.format(new Date(inAnHour)));
        WorkInfo work = WidgetHost.work("PlanetaryWidgetUpdate");
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // The 5-second slack covers the time between reading the clock here and the enqueue.
        assertEquals(inAnHour, work.getNextScheduleTimeMillis(), 5_000);
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
    }

    private static PlanetaryWidgetWorker worker() {
        return TestWorkerBuilder.from(app(), PlanetaryWidgetWorker.class, new SynchronousExecutor()).build();
    }
}
