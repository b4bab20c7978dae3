/*
 * Checks PlanetaryWidget end to end, through broadcasts and direct fetches. Without cached hours,
 * the widget shows a loading text and hides the list. Online, it posts the place and an offset in
 * minutes, stores the response, the hours and the night text in the Flutter settings, records the
 * fetch time and enqueues the next exact update. Updates enqueue the 15-minute periodic work when
 * data is stale and redraw from the cached response when it is fresh, and disabling cancels the
 * periodic work. A refused request leaves the cache and the fetch time as they were. The two
 * constants are also used by the other planetary tests.
 */
package io.cordova.zallemex.PlanetaryWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static io.cordova.zallemex.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import com.google.gson.Gson;

import io.cordova.zallemex.R;
import io.cordova.zallemex.WidgetHost;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class PlanetaryWidgetTest {
    /**
     * Request line that the logging interceptor writes for the planetary POST.
     */
    static final String PLANETARY = "--> POST https://api.starsync.example/API/Astrology/GetExtendedPlanetaryInfo";
    /**
     * One fixed UTC hour, so the cache does not depend on the clock.
     */
    static final String CACHED_HOURS = "[{\"Name\":\"Mars\",\"Start\":\"2026-01-01T08:00:00\",\"End\":\"2026-01-01T09:00:00\"}]";
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        WidgetHost.startWorkManager();
        WidgetHost.HTTP.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void withoutCachedHoursItShowsLoadingAndHidesTheList() {
        WidgetHost.setWifi(false);
        int id = WidgetHost.addWidget(PlanetaryWidget.class);
        assertEquals("Loading planetary hours...", text(id, R.id.planetaryText));
        // The list is hidden, not merely left empty.
        assertEquals(View.GONE, WidgetHost.widgetView(id).findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void enabledOnlineItFetchesCachesAndPlansTheNextHour() throws Exception {
        // The stored offset of "1" is in hours, and the body carries it as 60 minutes.
        WidgetHost.saveSettings("1", "51.5", "-0.12", "London");
        WidgetHost.setWifi(true);
        int id = WidgetHost.addWidget(PlanetaryWidget.class);
        SharedPreferences cache = WidgetHost.prefs("FlutterSharedPreferences");
        assertTrue(WidgetHost.await(() -> cache.contains("planetaryNightText")
                && text(id, R.id.planetaryText).equals(cache.getString("planetaryNightText", null))));
        WidgetHost.settle();

        // The body is logged as its own line starting with the JSON "day" key, and index 0 is the
        // first such line.
        String body = WidgetHost.sent("{\"day\":").get(0);
        assertTrue(body, body.contains("\"lat\":51.5,\"lng\":-0.12,\"town\":\"London\""));
        assertTrue(body, body.contains("\"timeoffset\":60.0"));

        PlanetaryResponse answer = new Gson().fromJson(cache.getString("planetaryResponse", null), PlanetaryResponse.class);
        // The header is the night text with " Planetary Hours" appended.
        assertEquals(answer.getNight() + " Planetary Hours", text(id, R.id.planetaryText));
        assertEquals(View.VISIBLE, WidgetHost.widgetView(id).findViewById(R.id.listView).getVisibility());
        // The whole widget view responds to clicks.
        assertTrue(WidgetHost.widgetView(id).hasOnClickListeners());
        // The hours are stored as Gson re-encodes them from the response, so the strings match
        // exactly.
        assertEquals(new Gson().toJson(answer.getPlanetHours()), cache.getString("planetHours", null));
        long fetched = WidgetHost.prefs("PlanetaryWidgetPrefs").getLong("last_planetary_update", 0);
        assertTrue(System.currentTimeMillis() - fetched < 60_000);

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start of the first hour still to come, or when all have begun, the end of the last
        // plus five minutes.
        List<PlanetHour> hours = answer.getPlanetHours();
        // Default used when no hour starts after the fetch: the last hour's end plus five minutes.
        long next = utc.parse(hours.get(hours.size() - 1).getEnd()).getTime() + TimeUnit.MINUTES.toMillis(5);
        for (PlanetHour hour : hours) {
            // The first hour in list order that starts after the fetch time wins, and the loop
            // stops there.
            if (utc.parse(hour.getStart()).getTime() > fetched) {
                next = utc.parse(hour.getStart()).getTime();
                break;
            }
        }
        WorkInfo update = WidgetHost.work("PlanetaryWidgetUpdate");
        assertEquals(WorkInfo.State.ENQUEUED, update.getState());
        // The 5-second slack covers the time between the fetch and the enqueue.
        assertEquals(next, update.getNextScheduleTimeMillis(), 5_000);
    }

    @Test
    public void offsetInMinutesFallsBackToTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // With no stored offset the device zone is used, and Kolkata's UTC+5:30 is 330 minutes.
        WidgetHost.saveSettings(null, "28.6", "77.2", "Delhi");
        PlanetaryWidgetWorker.fetchPlanetaryData(app());
        // Any recorded line may match, since the body line is not picked out here.
        assertTrue(WidgetHost.await(() -> WidgetHost.HTTP.stream().anyMatch(line -> line.contains("\"timeoffset\":330.0"))));
        WidgetHost.settle();
    }

    @Test
    public void updateSchedulesTheRefreshWhenStaleRedrawsWhenFreshAndDisablingCancels() throws Exception {
        WidgetHost.setWifi(true);
        int id = WidgetHost.bind(PlanetaryWidget.class);
        update(id);
        WorkInfo periodic = WidgetHost.work("PlanetaryWidgetPeriodicWork");
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, periodic.getConstraints().getRequiredNetworkType());
        // The fetch time appears once the fetch started by the stale update has finished.
        assertTrue(WidgetHost.await(() -> WidgetHost.prefs("PlanetaryWidgetPrefs").contains("last_planetary_update")));
        WidgetHost.settle();

        // A cached response with only Night set; the redraw builds the header from it.
        WidgetHost.prefs("FlutterSharedPreferences").edit()
                .putString("planetaryResponse", "{\"Night\":\"Cached\"}").commit();
        int asked = WidgetHost.sent(PLANETARY).size();
        update(id);
        WidgetHost.settle();
        assertEquals("Cached Planetary Hours", text(id, R.id.planetaryText));
        assertEquals(View.VISIBLE, WidgetHost.widgetView(id).findViewById(R.id.listView).getVisibility());
        // No new POST is sent, because the data fetched just before still counts as fresh.
        assertEquals(asked, WidgetHost.sent(PLANETARY).size());

        WidgetHost.broadcast(PlanetaryWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(WorkInfo.State.CANCELLED, WidgetHost.work("PlanetaryWidgetPeriodicWork").getState());
    }

    @Test
    public void refusedAnswerRedrawsFromTheCache() {
        // A latitude of 95 makes the request fail, so the worker falls back to the cache.
        WidgetHost.saveSettings("0", "95", "0", "Nowhere");
        WidgetHost.prefs("FlutterSharedPreferences").edit().putString("planetHours", CACHED_HOURS)
                .putString("planetaryNightText", "Cached Planetary Hours").commit();
        WidgetHost.setWifi(true);
        int id = WidgetHost.bind(PlanetaryWidget.class);
        PlanetaryWidgetWorker.fetchPlanetaryData(app());
        assertTrue(WidgetHost.await(() -> "Cached Planetary Hours".equals(text(id, R.id.planetaryText))));
        // The refused answer leaves the cached hours untouched.
        assertEquals(CACHED_HOURS, WidgetHost.prefs("FlutterSharedPreferences").getString("planetHours", null));
        // No fetch time is recorded, so the next update still treats the data as stale.
        assertFalse(WidgetHost.prefs("PlanetaryWidgetPrefs").contains("last_planetary_update"));
    }

    private static void update(int id) {
        WidgetHost.broadcast(PlanetaryWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }
}
