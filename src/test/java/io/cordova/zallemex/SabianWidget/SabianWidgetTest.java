package io.cordova.zallemex.SabianWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static io.cordova.zallemex.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import io.cordova.zallemex.R;
import io.cordova.zallemex.WidgetHost;

import java.time.Duration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class SabianWidgetTest {
    private static final String MOON_INFO = "--> GET https://stars-api.example/API/Astrology/GetExtendedMoonInfo?";
    private static final Pattern HEADER = Pattern.compile("Sabian Symbol for Moon (\\d+) - (\\d+) degrees (\\w+)");
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        WidgetHost.HTTP.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void enabledOnlineEveryInstanceShowsTheSymbolASecondAfterTheAnswer() {
        WidgetHost.setWifi(true);
        int first = WidgetHost.bind(SabianWidget.class);
        int second = WidgetHost.bind(SabianWidget.class);
        WidgetHost.broadcast(SabianWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        assertTrue(WidgetHost.await(() -> WidgetHost.HTTP.stream().anyMatch(line -> line.contains("\"sabian\""))));
        WidgetHost.settle();
        assertFalse(WidgetHost.filled(first, R.id.degreeText));
        WidgetHost.idleFor(Duration.ofSeconds(1));

        Matcher header = HEADER.matcher(text(first, R.id.degreeText));
        assertTrue(header.matches());
        assertEquals(Integer.parseInt(header.group(1)) + 1, Integer.parseInt(header.group(2)));
        assertTrue(text(first, R.id.sabianText).contains(header.group(3)));
        assertEquals(text(first, R.id.degreeText), text(second, R.id.degreeText));
        assertEquals(text(first, R.id.sabianText), text(second, R.id.sabianText));
        assertTrue(WidgetHost.widgetView(first).findViewById(R.id.sabianText).performClick());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
        WidgetHost.settle();
    }

    @Test
    public void anyBroadcastAsksOnlineAndNothingOffline() {
        int id = WidgetHost.bind(SabianWidget.class);
        WidgetHost.setWifi(false);
        WidgetHost.broadcast(SabianWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        WidgetHost.settle();
        assertTrue(WidgetHost.sent(MOON_INFO).isEmpty());

        WidgetHost.setWifi(true);
        WidgetHost.broadcast(SabianWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertTrue(WidgetHost.await(() -> WidgetHost.filled(id, R.id.degreeText)));
        assertEquals(1, WidgetHost.sent(MOON_INFO).size());
    }

    @Test
    public void zeroOffsetIsTakenFromTheDeviceZoneAndKept() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        WidgetHost.saveSettings("0", null, null, null);
        WidgetHost.setWifi(true);
        SabianWidget.getExtendedSabianInfo(app());
        assertTrue(WidgetHost.await(() -> WidgetHost.sent(MOON_INFO).size() == 1));
        assertTrue(WidgetHost.sent(MOON_INFO).get(0).endsWith("&offset=5.5"));
        assertEquals(5.5f, WidgetHost.prefs("FlutterSharedPreferences").getFloat("offset", 0), 0);
        WidgetHost.settle();
    }
}
