package io.cordova.zallemex;

import static io.cordova.zallemex.WidgetHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.cordova.zallemex.MoonWidget.MoonService;
import io.cordova.zallemex.MoonWidget.MoonWidget;
import io.cordova.zallemex.PlanetaryWidget.PlanetaryWidget;
import io.cordova.zallemex.PlanetaryWidget.PlanetaryWidgetService;
import io.cordova.zallemex.SabianWidget.SabianWidget;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app in Robolectric as a phone would and prints what each widget shows. It
 * is no test (surefire runs it only when asked, see README) and asserts nothing. The settings
 * come from -Doffset (hours east of UTC, also the phone's zone), -Dlat, -Dlng and -Dtown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class Start {
    private static final String[] WORK = {
            "MoonWidgetPeriodicWork", "PlanetaryWidgetPeriodicWork", "PlanetaryWidgetUpdate"};

    /** The app logs every HTTP body; the start prints the widgets instead. */
    private static final Logger HTTP_LOG = Logger.getLogger("okhttp3");

    @Test
    public void run() throws Exception {
        HTTP_LOG.setLevel(Level.WARNING);
        WidgetHost.startWorkManager();
        String offset = System.getProperty("offset", "0");
        // The phone's own zone is the one that the user's offset names.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(Math.round(Float.parseFloat(offset) * 3600))));
        WidgetHost.saveSettings(offset, System.getProperty("lat", "51.5074"),
                System.getProperty("lng", "-0.1278"), System.getProperty("town", "London"));
        WidgetHost.setWifi(true);

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(MoonService.class, service).create().startCommand(0, 1);

        int moon = WidgetHost.addWidget(MoonWidget.class);
        int planetary = WidgetHost.addWidget(PlanetaryWidget.class);
        int sabian = WidgetHost.addWidget(SabianWidget.class);

        Intent adapter = new Intent(app(), PlanetaryWidgetService.class);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(PlanetaryWidgetService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        rows.onCreate();

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        for (String name : WORK) {
            for (WorkInfo work : WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get()) {
                if (!work.getState().isFinished()) {
                    driver.setAllConstraintsMet(work.getId());
                    if (name.endsWith("PeriodicWork")) {
                        driver.setPeriodDelayMet(work.getId());
                    } else {
                        driver.setInitialDelayMet(work.getId());
                    }
                }
            }
        }

        WidgetHost.await(() -> WidgetHost.filled(moon, R.id.tvType) && WidgetHost.filled(sabian, R.id.sabianText)
                && WidgetHost.text(planetary, R.id.planetaryText).endsWith(" Planetary Hours"));
        WidgetHost.idleFor(Duration.ofSeconds(1));

        print("Moon widget", WidgetHost.widgetView(moon));
        print("Sabian widget", WidgetHost.widgetView(sabian));
        print("Planetary widget", WidgetHost.widgetView(planetary));

        // The list asks for its rows, and again once the symbols have come in, as a launcher does.
        rows.onDataSetChanged();
        WidgetHost.await(() -> symbolsLoaded(rows));
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            View view = row.apply(app(), new FrameLayout(app()));
            ColorDrawable background = (ColorDrawable) view.getBackground();
            boolean current = background != null && background.getColor() != 0;
            System.out.printf("  row %2d: %-8s %s%s, symbol %s%n", i,
                    ((TextView) view.findViewById(R.id.planetName)).getText(),
                    ((TextView) view.findViewById(R.id.planetTime)).getText(),
                    current ? " (current hour)" : "",
                    ((ImageView) view.findViewById(R.id.asset_id)).getDrawable() != null ? "shown" : "missing");
        }
    }

    private static boolean symbolsLoaded(RemoteViewsService.RemoteViewsFactory rows) {
        for (int i = 0; i < rows.getCount(); i++) {
            View view = rows.getViewAt(i).apply(app(), new FrameLayout(app()));
            if (((ImageView) view.findViewById(R.id.asset_id)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printViews(root);
    }

    private static void printViews(View view) {
        String name = view.getId() > 0 ? app().getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println("  text  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println("  image " + name + ": "
                    + (((ImageView) view).getDrawable() != null ? "picture" : "empty"));
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
            Intent opened = shadowOf(app()).getNextStartedActivity();
            System.out.println("  click " + name + " -> " + (opened == null ? "nothing" : opened.toUri(0)));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        }
    }
}
