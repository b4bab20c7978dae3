/*
 * Shows moon data from a remote astrology API on home-screen widgets and caches the last response
 * in SharedPreferences, so the widgets can be redrawn without the network. getExtendedMoonInfo
 * builds a query from the device date, time and a UTC offset and enqueues it through a lazily
 * built Retrofit client. On a 200 response it stores the JSON and a timestamp, then sends texts,
 * asset images and link clicks to every widget instance. onUpdate redraws from the cache, and both
 * onUpdate and onReceive fetch only when the stored timestamp is at least fifteen minutes old and
 * a network is present. onEnabled and onDisabled start and cancel periodic work through
 * MoonWidgetScheduler.
 */
package io.cordova.zallemex.MoonWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.google.gson.Gson
import io.cordova.zallemex.MainActivity
import io.cordova.zallemex.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

@Suppress("DEPRECATION")
class MoonWidget : AppWidgetProvider() {

    companion object {
        /**
         * This prefs file holds KEY_CACHED_DATA, the JSON text of the last 200 response, and
         * KEY_LAST_UPDATE, the epoch millis when it was stored; shouldFetchNewData and
         * loadCachedDataToWidget read both.
         */
        private const val PREFS_NAME = "MoonWidgetPrefs"
        private const val KEY_CACHED_DATA = "cached_moon_data"
        private const val KEY_LAST_UPDATE = "last_update_time"
        /**
         * 900000 ms is fifteen minutes, the minimum age of the cache before shouldFetchNewData
         * allows another request.
         */
        private const val UPDATE_INTERVAL = 900000L

        @JvmStatic
        fun getExtendedMoonInfo(context: Context) {
            Log.d("API_CALL", "Fetching moon info from API")

            // Get offset logic
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val offset = prefs.getString("flutter.offset", null)

            Log.d("Moon Widget", "Offset: $offset")

            val offsetHours = try {
                if (offset != null) {
                    offset.toFloat().toDouble()
                } else {
                    val calendar = Calendar.getInstance(Locale.getDefault())
                    val offsetMillis = calendar.get(Calendar.ZONE_OFFSET)
                    val dstMillis = calendar.get(Calendar.DST_OFFSET)
                    // Integer division first turns millis into whole minutes, then dividing by 60f
                    // gives hours. UTC+5:30 gives 19800000 / 60000 = 330 and 330 / 60f = 5.5.
                    // UTC-5 with one hour of DST gives (-18000000 + 3600000) / 60000 / 60f = -4.0.
                    val totalOffsetHours = (offsetMillis + dstMillis) / 60000 / 60f
                    totalOffsetHours.toDouble()
                }
            } catch (e: NumberFormatException) {
                Log.e("MoonWidget", "Invalid offset value: $offset")
                0.0
            }

            // Time is sent as 24-hour text such as "14:05", taken from the device's default zone.
            val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            // Calendar.MONTH counts from 0, hence month + 1. offsetHours is converted to Float and
            // back to text, so 5.5 is sent as "5.5" and a stored "3" as "3.0". The town is always
            // sent empty.
            RBRestClient.getClient().getExtendedMoonInfo(
                day,
                month + 1,
                year,
                "",
                currentTime,
                offsetHours.toString().toFloat().toString()
            ).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Only HTTP 200 is handled; other 2xx codes and all error codes are dropped
                    // without a log, and transport failures arrive in onFailure.
                    if (response.code() == 200 && response.isSuccessful) {
                        // With Call<Any>, Gson returns a generic tree. Serialising it back to text
                        // lets org.json read it and gives the exact string cached below. A body
                        // that is not a JSON object makes JSONObject throw, and the catch logs it.
                        val json = Gson().toJson(response.body())

                        try {
                            val jsonObject = JSONObject(json)
                            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            // The cache and timestamp are written before any field is read, so a
                            // body missing a key below is still cached and restarts the
                            // fifteen-minute wait while the widget keeps its old views; apply()
                            // writes in the background.
                            prefs.edit().apply {
                                putString(KEY_CACHED_DATA, jsonObject.toString())
                                putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                                apply()
                            }
                            Log.d("API_CALL", "✅ Data cached successfully (text only, no images)")

                            // getJSONObject and getString throw JSONException on a missing key,
                            // which skips every later view change and the widget update.
                            val nextMoon = jsonObject.getJSONObject("nextMoon")
                            val nextLunar = jsonObject.getJSONObject("nextLunar")
                            val moonInfo = jsonObject.getJSONObject("moonInfo")

                            val widgetManager = AppWidgetManager.getInstance(context)
                            val views = RemoteViews(context.packageName, R.layout.app_widget)
                            val widget = ComponentName(context, MoonWidget::class.java)

                            views.setTextViewText(R.id.tvType, moonInfo.getString("Type"))
                            views.setTextViewText(R.id.tvDegree, moonInfo.getString("DegreeString"))
                            views.setTextViewText(R.id.tvSign, moonInfo.getString("Sign"))
                            views.setTextViewText(R.id.moonString, jsonObject.getString("moonString"))
                            views.setTextViewText(R.id.oobString, jsonObject.getString("oobString"))
                            views.setTextViewText(R.id.voidString, jsonObject.getString("voidString"))

                             views.setTextViewText(R.id.nextMoonDate, jsonObject.getString("nextMoonDate"))
                             views.setTextViewText(R.id.nextLunarDate, jsonObject.getString("nextLunarDate"))
                             views.setTextViewText(R.id.nextMoonFullTitle,nextMoon.getString("FullTitle"))
                             views.setTextViewText(R.id.nextLunarFullTitle, nextLunar.getString("FullTitle"))

                            // Load images
                            loadLocalImageSync(context, views, jsonObject.getString("moonImage"), R.id.moonImage)
                            // File names come from the response and are looked up through
                            // MoonImageHelper; a null bitmap leaves that view's image as it was.
                            loadLocalImageSync(context, views, nextMoon.getString("Image"), R.id.nextMoonImage)
                            loadLocalImageSync(context, views, nextLunar.getString("Image"), R.id.nextLunarImage)

                            // Click handlers
                            setupClickListeners(context, views, nextMoon, nextLunar)

                            // A partial update to every instance of this widget keeps the click
                            // that onUpdate set on each.
                            widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widget), views)
                            Log.d("Moon Widget", "✅ Widget updated successfully with local images")

                        } catch (e: JSONException) {
                            Log.e("API_CALL", "JSON parsing error: ${e.message}")
                        }
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Log.e("API_CALL", "API call failed: $t")
                }
            })
        }

        private fun loadLocalImageSync(context: Context, views: RemoteViews, fileName: String, viewId: Int) {
            val bitmap = MoonImageHelper.loadMoonImageFromAssets(context, fileName)
            if (bitmap != null) {
                views.setImageViewBitmap(viewId, bitmap)
                Log.d("API_CALL", "✅ Loaded local image for view ID: $viewId")
            } else {
                Log.e("API_CALL", "❌ Failed to load local image for view ID: $viewId")
            }
        }

        /**
         * Each link opens its FullUrl through ACTION_VIEW, and an absent key leaves that view's
         * earlier click in place. moonImage, link1LL and link2 all take nextMoon's URL. Request
         * codes 1 to 3 keep these PendingIntents apart from each other and from the code-0 launch
         * intent in updateAppWidget.
         */
        private fun setupClickListeners(context: Context, views: RemoteViews, nextMoon: JSONObject, nextLunar: JSONObject) {
            try {
                if (nextMoon.has("FullUrl")) {
                    val mainMoonIntent = Intent(Intent.ACTION_VIEW, Uri.parse(nextMoon.getString("FullUrl")))
                    // FLAG_IMMUTABLE sets the mutability explicitly, which Android 12 and later
                    // require for every PendingIntent.
                    val mainMoonPendingIntent = PendingIntent.getActivity(context, 1, mainMoonIntent, PendingIntent.FLAG_IMMUTABLE)
                    views.setOnClickPendingIntent(R.id.moonImage, mainMoonPendingIntent)
                    views.setOnClickPendingIntent(R.id.link1LL, mainMoonPendingIntent)
                }

                if (nextMoon.has("FullUrl")) {
                    val nextMoonIntent = Intent(Intent.ACTION_VIEW, Uri.parse(nextMoon.getString("FullUrl")))
                    val nextMoonPendingIntent = PendingIntent.getActivity(context, 2, nextMoonIntent, PendingIntent.FLAG_IMMUTABLE)
                    views.setOnClickPendingIntent(R.id.link2, nextMoonPendingIntent)
                }

                if (nextLunar.has("FullUrl")) {
                    val nextLunarIntent = Intent(Intent.ACTION_VIEW, Uri.parse(nextLunar.getString("FullUrl")))
                    val nextLunarPendingIntent = PendingIntent.getActivity(context, 3, nextLunarIntent, PendingIntent.FLAG_IMMUTABLE)
                    views.setOnClickPendingIntent(R.id.link3, nextLunarPendingIntent)
                }

            } catch (e: JSONException) {
                Log.e("MoonWidget", "Error setting up click listeners: ${e.message}")
            }
        }
    }

    /**
     * Each id first gets a full update that replaces its views with only the launch click, so any
     * text or images it showed are gone until the cached partial update below refills them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("WIDGET_DEBUG", "onUpdate called")

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        // This runs after the per-id pass, and its partial update for every instance adds to the
        // views set there.
        loadCachedDataToWidget(context)

        // The decision rests only on the stored timestamp, not on whether the cache loaded; if the
        // data is stale and the device is offline, nothing more happens.
        if (shouldFetchNewData(context)) {
            Log.d("WIDGET_DEBUG", "Fetching fresh data")
            if (hasInternetConnection(context)) {
                getExtendedMoonInfo(context)
            }
        } else {
            Log.d("WIDGET_DEBUG", "Using cached data, no API call needed")
        }
    }

    /**
     * Called when the first instance is placed; a fetch starts if a network is present, whatever
     * the cache's age.
     */
    override fun onEnabled(context: Context) {
        Log.d("WIDGET_DEBUG", "Widget enabled")
        MoonWidgetScheduler.schedulePeriodicWork(context)

        if (hasInternetConnection(context)) {
            getExtendedMoonInfo(context)
        }
    }

    /**
     * Called when the last instance is removed; the cached JSON and timestamp stay in prefs.
     */
    override fun onDisabled(context: Context) {
        Log.d("WIDGET_DEBUG", "Widget disabled")
        MoonWidgetScheduler.cancelPeriodicWork(context)
    }

    /**
     * super.onReceive hands the standard widget broadcasts to onUpdate, onEnabled and onDisabled
     * before this check. The check then runs for every action, and the timestamp changes only when
     * a response is cached, not when a request is enqueued.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d("WIDGET_DEBUG", "onReceive called with action: ${intent.action}")

        if (shouldFetchNewData(context) && hasInternetConnection(context)) {
            Log.d("WIDGET_DEBUG", "Calling API from onReceive")
            getExtendedMoonInfo(context)
        } else {
            Log.d("WIDGET_DEBUG", "Skipping API call, using cached data")
            // When no fetch starts, the cached views are pushed again; with an empty cache this
            // only logs.
            loadCachedDataToWidget(context)
        }
    }

    /**
     * Keeps one lazily built Retrofit service for all calls. The second null check under the class
     * lock stops two threads that both saw null from building it twice.
     */
    class RBRestClient {
        companion object {
            private var apiInterface: RBApiInterface? = null
            private const val BASE_URL = "https://api.starsync.example/API/Astrology/"

            fun getClient(): RBApiInterface {
                if (apiInterface == null) {
                    synchronized(RBRestClient::class.java) {
                        if (apiInterface == null) {
                            val loggingInterceptor = HttpLoggingInterceptor()
                            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

                            // Connect, read and write each time out after 60 seconds, which ends
                            // the call in onFailure.
                            val okHttpClient = OkHttpClient.Builder()
                                .readTimeout(60, TimeUnit.SECONDS)
                                .connectTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .addInterceptor(loggingInterceptor)
                                .build()

                            // Retrofit requires the base URL to end with a slash, and
                            // GetExtendedMoonInfo is resolved against it; Gson converts the body
                            // into the Call<Any> result.
                            val retrofit: Retrofit = Retrofit.Builder()
                                .baseUrl(BASE_URL)
                                .client(okHttpClient)
                                .addConverterFactory(GsonConverterFactory.create())
                                .build()

                            apiInterface = retrofit.create(RBApiInterface::class.java)
                        }
                    }
                }
                // The block above assigns apiInterface whenever it was null, so this non-null
                // assertion holds.
                return apiInterface!!
            }
        }

        interface RBApiInterface {
            @GET("GetExtendedMoonInfo")
            @Headers(
                "User-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36",
                "Accept: application/json",
                "Content-Type: application/json"
            )
            /**
             * Parameters are appended in the declared order; an empty town is still sent as town=
             * with no value.
             */
            fun getExtendedMoonInfo(
                @Query("day") day: Int,
                @Query("month") month: Int,
                @Query("year") year: Int,
                @Query("town") town: String,
                @Query("time") time: String,
                @Query("offset") offset: String
            ): Call<Any>
        }
    }

    /**
     * The launch click goes on nextLunarImage with request code 0. setupClickListeners never sets
     * nextLunarImage, so this click survives the later partial updates.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val intent = Intent(context, MainActivity::class.java)
        val launchPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val views = RemoteViews(context.packageName, R.layout.app_widget)
        views.setOnClickPendingIntent(R.id.nextLunarImage, launchPendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * A missing timestamp reads as 0, so the first run always fetches. For example, 600000 ms
     * since the last cache is under 900000 and the cache is used, while exactly 900000 fetches. A
     * clock set back before the stored time gives a negative gap and no fetch.
     */
    private fun shouldFetchNewData(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0)
        val timeSinceUpdate = System.currentTimeMillis() - lastUpdate
        val shouldFetch = timeSinceUpdate >= UPDATE_INTERVAL

        Log.d("WIDGET_DEBUG", "Last update: ${timeSinceUpdate / 1000} seconds ago. Should fetch: $shouldFetch")

        return shouldFetch
    }

    /**
     * Builds the same views as the network path from the stored text; any missing key throws
     * before partiallyUpdateAppWidget, so the widget keeps what it showed.
     */
    private fun loadCachedDataToWidget(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedData = prefs.getString(KEY_CACHED_DATA, null)

        if (cachedData != null) {
            try {
                val jsonObject = JSONObject(cachedData)

                val widgetManager = AppWidgetManager.getInstance(context)
                val views = RemoteViews(context.packageName, R.layout.app_widget)
                val widget = ComponentName(context, MoonWidget::class.java)

                val moonInfo = jsonObject.getJSONObject("moonInfo")
                views.setTextViewText(R.id.tvType, moonInfo.getString("Type"))
                views.setTextViewText(R.id.tvDegree, moonInfo.getString("DegreeString"))
                views.setTextViewText(R.id.tvSign, moonInfo.getString("Sign"))
                views.setTextViewText(R.id.moonString, jsonObject.getString("moonString"))
                views.setTextViewText(R.id.oobString, jsonObject.getString("oobString"))
                views.setTextViewText(R.id.voidString, jsonObject.getString("voidString"))

                views.setTextViewText(R.id.nextMoonDate, jsonObject.getString("nextMoonDate"))
                views.setTextViewText(R.id.nextLunarDate, jsonObject.getString("nextLunarDate"))

                val nextMoon = jsonObject.getJSONObject("nextMoon")
                val nextLunar = jsonObject.getJSONObject("nextLunar")

                views.setTextViewText(R.id.nextMoonFullTitle, nextMoon.getString("FullTitle"))
                views.setTextViewText(R.id.nextLunarFullTitle, nextLunar.getString("FullTitle"))

                loadLocalImage(context, views, jsonObject.getString("moonImage"), R.id.moonImage)
                loadLocalImage(context, views, nextMoon.getString("Image"), R.id.nextMoonImage)
                loadLocalImage(context, views, nextLunar.getString("Image"), R.id.nextLunarImage)

                setupClickListeners(context, views, nextMoon, nextLunar)

                widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widget), views)
                Log.d("WIDGET_DEBUG", "Cached data loaded successfully")

            } catch (e: JSONException) {
                Log.e("WIDGET_DEBUG", "Error loading cached data: ${e.message}")
            }
        } else {
            Log.d("WIDGET_DEBUG", "No cached data available")
        }
    }

    /**
     * Same lookup as loadLocalImageSync in the companion, used on the instance-side cache path.
     */
    private fun loadLocalImage(context: Context, views: RemoteViews, fileName: String, viewId: Int) {
        val bitmap: Bitmap? = MoonImageHelper.loadMoonImageFromAssets(context, fileName)
        if (bitmap != null) {
            views.setImageViewBitmap(viewId, bitmap)
            Log.d("WIDGET_DEBUG", "✅ Loaded local image for view ID: $viewId")
        } else {
            Log.e("WIDGET_DEBUG", "❌ Failed to load local image for view ID: $viewId")
        }
    }

    /**
     * Same transport-only test as MoonService's, except that a missing ConnectivityManager also
     * returns false instead of failing the cast.
     */
    fun hasInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }
}
