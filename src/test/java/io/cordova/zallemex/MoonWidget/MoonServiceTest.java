/*
 * Starts MoonService the way the system does and checks what it leaves behind. Online, it fills
 * both the moon widget and the Sabian widget while running in the foreground behind a notification
 * that it removes afterwards. Offline, it sends no request and caches nothing. The helper creates
 * the service, runs one onStartCommand and returns the shadow used for the foreground checks.
 */
package io.cordova.zallemex.MoonWidget;

import static io.cordova.zallemex.WidgetHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import io.cordova.zallemex.R;
import io.cordova.zallemex.SabianWidget.SabianWidget;
import io.cordova.zallemex.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.SystemWidgetService.class)
public class MoonServiceTest {
    /**
     * Id of the notification channel the service posts under; the test compares it as it stands.
     */
    private static final String CHANNEL = "1100110111";

    @Test
    public void startedOnlineItRefreshesBothWidgetsBehindABriefNotification() {
        WidgetHost.setWifi(true);
        int moon = WidgetHost.bind(MoonWidget.class);
        int sabian = WidgetHost.bind(SabianWidget.class);

        ShadowService service = start();
        // Waits until the moon widget's type text and the Sabian widget's degree text both hold
        // something.
        assertTrue(WidgetHost.await(() -> WidgetHost.filled(moon, R.id.tvType)
                && WidgetHost.filled(sabian, R.id.degreeText)));

        // Notification 1 was posted in the foreground on the service's channel, then removed.
        assertEquals(1, service.getLastForegroundNotificationId());
        assertTrue(service.isForegroundStopped() && service.getNotificationShouldRemoved());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Low importance shows the notification without sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(CHANNEL).getImportance());
        // Nothing stays posted after the service left the foreground with removal.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        WidgetHost.settle();
    }

    @Test
    public void startedOfflineItFetchesNothing() {
        WidgetHost.setWifi(false);
        WidgetHost.HTTP.clear();
        start();
        WidgetHost.settle();
        assertTrue(WidgetHost.HTTP.isEmpty());
        // With no cache key after an offline start, the service never completed a fetch.
        assertFalse(WidgetHost.prefs("MoonWidgetPrefs").contains("cached_moon_data"));
    }

    private static ShadowService start() {
        MoonService service = Robolectric.buildService(MoonService.class, new Intent(app(), MoonService.class))
                .create().startCommand(0, 1).get();
        return shadowOf(service);
    }
}
