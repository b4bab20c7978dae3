package io.cordova.zallemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The parts of a phone that the widgets run on, for the start and the tests: the launcher that
 * binds widget ids and the system that sends the widget broadcasts, the network, the Flutter
 * side's settings and WorkManager's test driver in place of the job scheduler.
 */
public final class WidgetHost {
    private WidgetHost() {}

    /**
     * The system's widget service: Robolectric's AppWidgetManager has none, so an update sent to a
     * provider reaches every widget id bound to it here, as the service does on a phone. A full
     * update replaces a widget's views (bind draws each afresh), and a partial one adds to them.
     * The launcher applies views on its main thread, so updates sent from other threads wait there.
     */
    @Implements(AppWidgetManager.class)
    public static class SystemWidgetService extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            int[] ids = getAppWidgetIds(provider);
            onMainThread(() -> updateAppWidget(ids, views));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            onMainThread(() -> {
                for (int id : appWidgetIds) {
                    View shown = getViewFor(id);
                    if (shown == null) {
                        updateAppWidget(id, views);
                    } else {
                        views.reapply(app(), shown);
                    }
                }
            });
        }

        private static void onMainThread(Runnable update) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                app().getMainExecutor().execute(update);
            }
        }
    }

    private static int nextWidgetId = 1;

    /** Each line that the app's HTTP logging writes: "--> GET <url>", request bodies, answers. */
    public static final List<String> HTTP = Collections.synchronizedList(new ArrayList<>());
    private static final Logger HTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");

    static {
        HTTP_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                HTTP.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    /** The lines of the requests sent so far that start with this text. */
    public static List<String> sent(String start) {
        synchronized (HTTP) {
            return HTTP.stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
        }
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The unique work of this name that WorkManager holds, or null. */
    public static WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up WorkManager with its test driver, which runs work on the calling thread. */
    public static void startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Writes the user's settings as the Flutter side stores them; a null value is left out. */
    public static void saveSettings(String offset, String lat, String lng, String town) {
        SharedPreferences.Editor editor = prefs("FlutterSharedPreferences").edit();
        put(editor, "flutter.offset", offset);
        put(editor, "flutter.lat", lat);
        put(editor, "flutter.lng", lng);
        put(editor, "flutter.town", town);
        editor.commit();
    }

    private static void put(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        }
    }

    /** Reports a Wi-Fi network as the active one, or no usable network. */
    public static void setWifi(boolean up) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = null;
        if (up) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Binds a new widget id to the provider, as a launcher does with a widget that it places. */
    public static int bind(Class<?> provider) {
        int id = nextWidgetId++;
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        return id;
    }

    /**
     * Adds a widget as a launcher does: binds a new id to the provider, then the system sends
     * ENABLED for the provider's first widget and UPDATE for the new one.
     */
    public static int addWidget(Class<?> provider) {
        boolean first = AppWidgetManager.getInstance(app())
                .getAppWidgetIds(new ComponentName(app(), provider)).length == 0;
        int id = bind(provider);
        if (first) {
            broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /**
     * Delivers a widget broadcast to the provider that the manifest registers, and to it alone, as
     * the system does (Robolectric's sendBroadcast would hand it to every receiver of the action).
     */
    public static void broadcast(Class<?> provider, Intent intent) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver.getClass() == provider
                    && wrapper.getIntentFilter().matchAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                receiver.onReceive(app(), intent.setComponent(new ComponentName(app(), provider)));
                idle();
                return;
            }
        }
        throw new IllegalStateException(provider.getName() + " is no widget receiver of the manifest");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, e.g. past a posted delay. */
    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Waits up to 20 s for the stand-in's replies, which arrive on the network threads, while the
     * main thread's clock runs on with the real one.
     */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 400);
    }

    private static boolean await(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets half a second pass, long enough for any reply of the stand-in to come in. */
    public static void settle() {
        await(() -> false, 10);
    }

    /** The view that the widget with this id shows now. */
    public static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    /** The text of one text view of a widget, or null when the widget has no such view. */
    public static String text(int widgetId, int viewId) {
        View root = widgetView(widgetId);
        TextView view = root == null ? null : root.findViewById(viewId);
        return view == null ? null : view.getText().toString();
    }

    /** Whether the widget shows some text in that view. */
    public static boolean filled(int widgetId, int viewId) {
        String text = text(widgetId, viewId);
        return text != null && !text.isEmpty();
    }
}
