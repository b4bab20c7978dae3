/*
 * Launches MainActivity through its full Robolectric lifecycle and checks that the first service
 * it asked to start is MoonService, comparing by the class name of the intent's component.
 */
package io.cordova.zallemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import io.cordova.zallemex.MoonWidget.MoonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchingStartsMoonService() {
        Robolectric.buildActivity(MainActivity.class).setup();

        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService returns the oldest recorded start, so a service started earlier in
        // onCreate would be read here instead.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MoonService.class.getName(), started.getComponent().getClassName());
    }
}
