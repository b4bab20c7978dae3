/*
 * Draws a home-screen widget from planetary-hour data cached in the Flutter shared preferences,
 * and decides on each update whether to ask for fresh data. onUpdate redraws every instance first.
 * It then either hands off to PlanetaryWidgetWorker.fetchPlanetaryData, when at least 15 minutes
 * have passed and a network transport exists, or only asks each list adapter to reload. onReceive
 * repeats that test for ACTION_APPWIDGET_UPDATE and, when fresh data is due, schedules periodic
 * work through PlanetaryWidgetScheduler; onDisabled cancels that work. The redraw reads from one
 * preferences file, and the time gate reads a timestamp from a separate one.
 */
package io.cordova.zallemex.PlanetaryWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.RemoteViews

import com.google.gson.Gson

import io.cordova.zallemex.MainActivity
import io.cordova.zallemex.R

/**
 * Planetary Hours Widget with Auto-Refresh + Network Check
 * Refreshes its UI on update broadcasts but only fetches if 15+ minutes have passed
 */
class PlanetaryWidget : AppWidgetProvider() {

    companion object {
        private const val TAG = "PlanetaryWidget"
        private const val PREFS_NAME = "PlanetaryWidgetPrefs"
        /**
         * Epoch milliseconds of the last fetch; a missing key reads as 0, so the interval check
         * passes until a value is stored.
         */
        private const val KEY_LAST_UPDATE = "last_planetary_update"

        // 15 minutes in milliseconds
        private const val MIN_UPDATE_INTERVAL = 15 * 60 * 1000L
    }

    /**
     * Runs for the ids the system or onReceive passes in. The cached data is drawn before any
     * fetch decision, so a slow or absent network never leaves the widget blank.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Update UI immediately with whatever data we have
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        // Check if we need new data AND have internet
        if (shouldFetchNewData(context) && hasInternetConnection(context)) {
            Log.d(TAG, "Fetching fresh data from API")
            // Only starts the fetch; drawing its result depends on a later update reaching
            // updateAppWidget.
            PlanetaryWidgetWorker.fetchPlanetaryData(context)
        } else {
            Log.d(TAG, "Using cached data, no API call needed")
            // Just notify that data is ready
            notifyDataChanged(context, appWidgetIds)
        }
    }

    /**
     * Called when the first instance is added; fetches without the interval check, so a new widget
     * gets data at once when online.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Widget enabled - fetching initial data")
        if (hasInternetConnection(context)) {
            PlanetaryWidgetWorker.fetchPlanetaryData(context)
        } else {
            Log.w(TAG, "No internet - will retry when connection available")
        }
    }

    /**
     * Called when the last instance is removed; stops the periodic work that onReceive may have
     * scheduled.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "Widget disabled - cancelling scheduled work")
        PlanetaryWidgetScheduler.cancelPeriodicWork(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For ACTION_APPWIDGET_UPDATE the base class already dispatches onUpdate with the ids in
        // the intent extras before the branch below runs.
        super.onReceive(context, intent)

        val action = intent.action
        Log.d(TAG, "onReceive called with action: $action")

        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Check if we need new data AND have internet before scheduling
                if (shouldFetchNewData(context) && hasInternetConnection(context)) {
                    Log.d(TAG, "Scheduling periodic work from onReceive")
                    // Schedules recurring work instead of fetching directly; this branch does not
                    // redraw the widget itself.
                    PlanetaryWidgetScheduler.schedulePeriodicWork(context)
                } else {
                    Log.d(TAG, "Refreshing widget with cached data")
                    // Just refresh UI with existing data
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    // Redraws every instance of this provider, not only the ids carried by the
                    // intent.
                    val widgetIds = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, PlanetaryWidget::class.java)
                    )
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }

    /**
     * Builds the complete RemoteViews for one instance from the cached strings: a loading message
     * when there is no data, otherwise a title plus a list backed by PlanetaryWidgetService.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Reads Flutter's preferences file, so the keys must match exactly what the Flutter side
        // writes.
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val planetHours = prefs.getString("planetHours", null)
        val planetaryResponse = prefs.getString("planetaryResponse", null)

        Log.d(TAG, "Updating widget $appWidgetId - Has cached data: ${planetHours != null}")

        val views = RemoteViews(context.packageName, R.layout.planetary_widget)

        // Click handler
        val launchIntent = Intent(context, MainActivity::class.java)
        // The request code is offset per widget so that each instance gets its own PendingIntent;
        // widget 7 gets 1007 here and 2007 for the list template.
        val launchPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId + 1000,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.frameLayout, launchPendingIntent)

        // The literal string "null" is treated like a missing value, so a serialized null also
        // shows the loading state.
        if (planetHours.isNullOrEmpty() || planetHours == "null") {
            Log.d(TAG, "No cached data - showing loading state")
            views.setViewVisibility(R.id.planetaryText, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.listView, android.view.View.GONE)
            views.setTextViewText(R.id.planetaryText, "Loading planetary hours...")
        } else {
            Log.d(TAG, "Displaying cached data")

            // Default title; if the cached response parses and its night field is non-empty, a
            // night value "N" turns it into "N Planetary Hours".
            var dayInfo = "Planetary Hours"
            try {
                if (!planetaryResponse.isNullOrEmpty() && planetaryResponse != "null") {
                    val planetInfo = Gson().fromJson(planetaryResponse, PlanetaryResponse::class.java)
                    if (planetInfo?.night?.isNotEmpty() == true) {
                        dayInfo = "${planetInfo.night} Planetary Hours"
                    }
                }
            } catch (e: Exception) {
                // A parse failure keeps the default title, and the list is still shown from
                // planetHours.
                Log.e(TAG, "Error parsing cached response", e)
            }

            views.setTextViewText(R.id.planetaryText, dayInfo)
            views.setViewVisibility(R.id.planetaryText, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.listView, android.view.View.VISIBLE)

            // The list rows come from PlanetaryWidgetService through this remote adapter intent.
            val adapterIntent = Intent(context, PlanetaryWidgetService::class.java)
            views.setRemoteAdapter(R.id.listView, adapterIntent)

            val listClickIntent = Intent(context, MainActivity::class.java)
            val listClickPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId + 2000,
                listClickIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            // Row clicks merge their fill-in intents into this template, so every row opens
            // MainActivity.
            views.setPendingIntentTemplate(R.id.listView, listClickPendingIntent)

            // Notify ListView data changed
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView)
        }

        // Reached from both branches, so the click handler and visibility settings are applied
        // either way.
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Log.d(TAG, "Widget $appWidgetId updated")
    }

    /**
     * Asks only the list adapters to reload; the title and visibility set by updateAppWidget stay
     * as they are.
     */
    private fun notifyDataChanged(context: Context, appWidgetIds: IntArray) {
        val widgetManager = AppWidgetManager.getInstance(context)
        for (appWidgetId in appWidgetIds) {
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView)
        }
        Log.d(TAG, "Notified ${appWidgetIds.size} widgets of data change")
    }

    /**
     * Check if 15+ minutes have passed since last update
     */
    private fun shouldFetchNewData(context: Context): Boolean {
        // This is a separate preferences file from the Flutter one read by updateAppWidget.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L)
        val currentTime = System.currentTimeMillis()
        // With a last update 10 minutes ago, 600000 < 900000 gives false; with no stored value,
        // the difference is the full epoch time and gives true; a clock set back gives a negative
        // value and false.
        val timeSinceLastUpdate = currentTime - lastUpdate

        val shouldUpdate = timeSinceLastUpdate >= MIN_UPDATE_INTERVAL

        // Integer division truncates, so 14 minutes 59 seconds logs as 14.
        Log.d(TAG, "Last update: ${timeSinceLastUpdate / 1000 / 60} minutes ago. Should fetch: $shouldUpdate")

        return shouldUpdate
    }

    /**
     * Check if device has internet connection
     */
    fun hasInternetConnection(context: Context): Boolean {
        // as? turns a missing or mismatched service into false instead of throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // The result depends only on the active network's transport: any of these four gives true,
        // and any other transport gives false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }
}
