/*
 * Drives MoonWidget through broadcasts and checks what it draws, caches and asks for. A fetched
 * answer is stored as JSON under cached_moon_data, with the fetch time in last_update_time, and
 * each view's text, image and click target is checked against that JSON. Updates redraw from a
 * cache younger than 15 minutes, fetch again once the cache is 15 minutes old, and only redraw
 * when offline. The query carries today's date and an offset taken from the stored setting, or
 * from the device zone when none is stored. Adding the first widget enqueues the 15-minute
 * periodic work, and disabling cancels it.
 */
package io.cordova.zallemex.MoonWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static io.cordova.zallemex.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import androidx.work.WorkInfo;

import io.cordova.zallemex.R;
import io.cordova.zallemex.WidgetHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class MoonWidgetTest {
    private static final String MOON_INFO = "--> GET https://api.starsync.example/API/Astrology/GetExtendedMoonInfo?";
    /**
     * Saved before each test because setDefault changes the zone for the whole JVM, and later
     * tests would otherwise run in Kolkata time.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        WidgetHost.startWorkManager();
        WidgetHost.setWifi(true);
        WidgetHost.HTTP.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void addedWidgetShowsTheFetchedMoon() throws Exception {
        // Stores an offset of "0"; the other three settings are left unset.
        WidgetHost.saveSettings("0", null, null, null);
        int id = WidgetHost.addWidget(MoonWidget.class);
        assertTrue(WidgetHost.await(() -> WidgetHost.filled(id, R.id.tvType)));
        WidgetHost.settle();

        JSONObject answer = new JSONObject(WidgetHost.prefs("MoonWidgetPrefs").getString("cached_moon_data", null));
        JSONObject moonInfo = answer.getJSONObject("moonInfo");
        JSONObject nextMoon = answer.getJSONObject("nextMoon");
        JSONObject nextLunar = answer.getJSONObject("nextLunar");
        assertEquals(moonInfo.getString("Type"), text(id, R.id.tvType));
        assertEquals(moonInfo.getString("DegreeString"), text(id, R.id.tvDegree));
        assertEquals(moonInfo.getString("Sign"), text(id, R.id.tvSign));
        // These keys hold ready-made strings at the top level of the cached JSON, and each view's
        // id has the same name, so the ids are looked up by name.
        for (String key : new String[] {"moonString", "oobString", "voidString", "nextMoonDate", "nextLunarDate"}) {
            int viewId = app().getResources().getIdentifier(key, "id", app().getPackageName());
            assertEquals(answer.getString(key), text(id, viewId));
        }
        assertEquals(nextMoon.getString("FullTitle"), text(id, R.id.nextMoonFullTitle));
        assertEquals(nextLunar.getString("FullTitle"), text(id, R.id.nextLunarFullTitle));
        for (int image : new int[] {R.id.moonImage, R.id.nextMoonImage, R.id.nextLunarImage}) {
            assertNotNull(((ImageView) WidgetHost.widgetView(id).findViewById(image)).getDrawable());
        }
        // Three views open the nextMoon FullUrl and one opens the nextLunar FullUrl.
        assertEquals(nextMoon.getString("FullUrl"), clickTarget(id, R.id.moonImage));
        assertEquals(nextMoon.getString("FullUrl"), clickTarget(id, R.id.link1LL));
        assertEquals(nextMoon.getString("FullUrl"), clickTarget(id, R.id.link2));
        assertEquals(nextLunar.getString("FullUrl"), clickTarget(id, R.id.link3));

        long fetched = WidgetHost.prefs("MoonWidgetPrefs").getLong("last_update_time", 0);
        // The stored fetch time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - fetched < 60_000);
        // The quotes keep the fixed parts literal, and d and M are unpadded, so day 5 of month 3
        // is written as day=5&month=3, not 05 and 03.
        String today = new SimpleDateFormat("'day='d'&month='M'&year='yyyy'&town=&time='", Locale.US).format(new Date());
        assertTrue(WidgetHost.sent(MOON_INFO).get(0).startsWith(MOON_INFO + today));
        // The stored "0" is sent as a float, which is why it appears as 0.0.
        assertTrue(WidgetHost.sent(MOON_INFO).get(0).endsWith("&offset=0.0"));
    }

    @Test
    public void offsetIsTheStoredOneElseTheDeviceZoneAndZeroWhenNotANumber() {
        // Kolkata is UTC+5:30 with no daylight saving, so the fallback offset is exactly 5.5 hours
        // on any date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        WidgetHost.saveSettings("-4", null, null, null);
        assertTrue(fetch().endsWith("&offset=-4.0"));
        WidgetHost.saveSettings("east", null, null, null);
        // Text that is not a number gives 0.0, not the device zone.
        assertTrue(fetch().endsWith("&offset=0.0"));
        // Clearing the Flutter settings removes the stored offset, so the device zone's 5.5 is
        // used.
        WidgetHost.prefs("FlutterSharedPreferences").edit().clear().commit();
        assertTrue(fetch().endsWith("&offset=5.5"));
        WidgetHost.settle();
    }

    @Test
    public void freshCacheIsDrawnWithoutAskingAndStaleCacheIsFetchedAgain() throws Exception {
        // The cache is marked so that a redraw from it can be seen as "Cached phase".
        int id = fetchThenMarkCache();
        WidgetHost.HTTP.clear();
        update(id);
        WidgetHost.settle();
        assertEquals("Cached phase", text(id, R.id.tvType));
        assertTrue(WidgetHost.sent(MOON_INFO).isEmpty());

        // At exactly 15 minutes old the cache counts as stale, so the update must fetch and
        // overwrite the marked text.
        WidgetHost.prefs("MoonWidgetPrefs").edit()
                .putLong("last_update_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)).commit();
        update(id);
        assertTrue(WidgetHost.await(() -> !"Cached phase".equals(text(id, R.id.tvType))));
        assertTrue(WidgetHost.sent(MOON_INFO).size() > 0);
        WidgetHost.settle();
    }

    @Test
    public void offlineUpdateDrawsTheCacheAndAsksNothing() throws Exception {
        int id = fetchThenMarkCache();
        // A fetch time of 0 makes the cache as stale as it can be, so only the missing network can
        // stop a fetch.
        WidgetHost.prefs("MoonWidgetPrefs").edit().putLong("last_update_time", 0).commit();
        WidgetHost.setWifi(false);
        WidgetHost.HTTP.clear();
        update(id);
        WidgetHost.settle();
        assertEquals("Cached phase", text(id, R.id.tvType));
        assertTrue(WidgetHost.sent(MOON_INFO).isEmpty());
    }

    @Test
    public void firstWidgetSchedulesTheRefreshAndRemovingTheLastCancelsIt() throws Exception {
        // With Wi-Fi off, adding the widget does not fetch, and only the scheduling is checked.
        WidgetHost.setWifi(false);
        WidgetHost.addWidget(MoonWidget.class);
        WorkInfo work = WidgetHost.work("MoonWidgetPeriodicWork");
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());

        // The system sends DISABLED when the last widget of this provider is removed.
        WidgetHost.broadcast(MoonWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(WorkInfo.State.CANCELLED, WidgetHost.work("MoonWidgetPeriodicWork").getState());
    }

    /** Adds a widget, waits for its data, then marks the cached answer so that a redraw shows. */
    private static int fetchThenMarkCache() throws Exception {
        int id = WidgetHost.addWidget(MoonWidget.class);
        assertTrue(WidgetHost.await(() -> WidgetHost.filled(id, R.id.tvType)));
        WidgetHost.settle();
        JSONObject answer = new JSONObject(WidgetHost.prefs("MoonWidgetPrefs").getString("cached_moon_data", null));
        // Only moonInfo.Type changes; the rest of the answer stays as it was fetched.
        answer.getJSONObject("moonInfo").put("Type", "Cached phase");
        WidgetHost.prefs("MoonWidgetPrefs").edit().putString("cached_moon_data", answer.toString()).commit();
        return id;
    }

    /** Asks for the moon as the worker and the service do; returns the request sent. */
    private static String fetch() {
        int before = WidgetHost.sent(MOON_INFO).size();
        // Called with no widget involved, so only the request that goes out is checked.
        MoonWidget.getExtendedMoonInfo(app());
        // Counting from the earlier size skips requests already made earlier in the same test.
        assertTrue(WidgetHost.await(() -> WidgetHost.sent(MOON_INFO).size() > before));
        return WidgetHost.sent(MOON_INFO).get(before);
    }

    private static void update(int id) {
        WidgetHost.broadcast(MoonWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    private static String clickTarget(int id, int viewId) {
        WidgetHost.widgetView(id).findViewById(viewId).performClick();
        // getNextStartedActivity consumes the oldest recorded start, so each click has to be read
        // right after it is performed.
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }
}
