/*
 * Checks the rows that the planetary list factory builds from the planetHours JSON cached in the
 * Flutter settings. Each hour becomes one row showing its name and its start and end as hh:mm a in
 * the device zone. The hour that contains now gets the sabian_color background, the others a
 * transparent one, and each row's fill-in intent carries the same name and time. The symbol image
 * is empty on the first build and appears on a later one. The helpers build the factory as the
 * launcher gets it and inflate a row by applying its RemoteViews.
 */
package io.cordova.zallemex.PlanetaryWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import io.cordova.zallemex.R;
import io.cordova.zallemex.WidgetHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlanetaryRowsTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void oneRowPerHourInTheDeviceZoneWithTheCurrentHourHighlighted() {
        // Kolkata's half-hour offset makes a wrong zone show up in the minutes, not just in the
        // hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Whole seconds are used because the UTC strings drop milliseconds and the row times are
        // rebuilt from them.
        long now = System.currentTimeMillis() / 1000 * 1000;
        RemoteViewsService.RemoteViewsFactory rows =
                rows(hour("Mars", now - 2 * HOUR, now - HOUR), hour("Sun", now - HOUR, now + HOUR),
                        hour("Venus", now + HOUR, now + 2 * HOUR));
        assertEquals(3, rows.getCount());

        View current = row(rows, 1);
        String time = local(now - HOUR) + " ~ " + local(now + HOUR);
        assertEquals("Sun", ((TextView) current.findViewById(R.id.planetName)).getText().toString());
        assertEquals(time, ((TextView) current.findViewById(R.id.planetTime)).getText().toString());
        // Only the middle row, running from one hour ago to one hour ahead, contains now.
        assertEquals(app().getColor(R.color.sabian_color), ((ColorDrawable) current.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(rows, 0).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(rows, 2).getBackground()).getColor());

        // An applied collection row keeps its fill-in intent under this tag, and the intent itself
        // sits in the field read here.
        Intent fillIn = ReflectionHelpers.getField(current.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
        assertEquals("Sun", fillIn.getStringExtra("planetName"));
        assertEquals(time, fillIn.getStringExtra("planetTime"));
    }

    @Test
    public void symbolIsShownOnceTheSymbolHostsImageIsCached() {
        long now = System.currentTimeMillis();
        RemoteViewsService.RemoteViewsFactory rows = rows(hour("Saturn", now + HOUR, now + 2 * HOUR));
        // The first build has no image yet; the row is then rebuilt until it has one.
        assertNull(((ImageView) row(rows, 0).findViewById(R.id.asset_id)).getDrawable());
        assertTrue(WidgetHost.await(() -> ((ImageView) row(rows, 0).findViewById(R.id.asset_id)).getDrawable() != null));
        BitmapDrawable symbol = (BitmapDrawable) ((ImageView) row(rows, 0).findViewById(R.id.asset_id)).getDrawable();
        // The symbol is drawn 50 pixels wide.
        assertEquals(50, symbol.getBitmap().getWidth());
    }

    /** The list's factory as the launcher gets it from PlanetaryWidgetService, over these cached hours. */
    private static RemoteViewsService.RemoteViewsFactory rows(String... hours) {
        // Written before the service is built, so the factory sees these hours.
        WidgetHost.prefs("FlutterSharedPreferences").edit()
                .putString("planetHours", "[" + String.join(",", hours) + "]").commit();
        Intent intent = new Intent(app(), PlanetaryWidgetService.class);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(PlanetaryWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        // The launcher calls onCreate before asking for rows, and the test does the same.
        rows.onCreate();
        return rows;
    }

    /** A row as the launcher's list shows it. */
    private static View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
        RemoteViews row = rows.getViewAt(position);
        // Flagged as a collection child, as a list host does before applying a row.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(app(), new FrameLayout(app()));
    }

    private static String hour(String name, long start, long end) {
        // One JSON entry with the Name, Start and End keys that PlanetHour reads, with times in
        // UTC.
        return "{\"Name\":\"" + name + "\",\"Start\":\"" + utc(start) + "\",\"End\":\"" + utc(end) + "\"}";
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String local(long time) {
        // The expected text uses the default zone and locale.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(time));
    }
}
