package io.cordova.zallemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.cordova.zallemex.MoonWidget.MoonService;

/**
 * Stands in for the app's Flutter activity, whose engine is not served here: a plain Activity that
 * every widget opens, and that starts MoonService as the app's start does.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MoonService.class));
    }
}
