/*
 * Shows the Moon's current degree and Sabian symbol in a home-screen widget. onUpdate only
 * installs the bare layout with taps opening MainActivity. The content comes from
 * getExtendedSabianInfo, which onEnabled and every onReceive call when a network transport is
 * present. That function works out a UTC offset in hours and sends the local date, time and offset
 * to the GetExtendedMoonInfo endpoint through the lazily built Retrofit client in RBRestClient. On
 * a 200 reply it builds new views with the degree range, sign and symbol, whose taps open
 * nextMoon's URL, and one second later applies them to all instances through the provider's
 * ComponentName.
 */
package io.cordova.zallemex.SabianWidget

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
import android.os.Handler
import android.os.Looper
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
import retrofit2.http.Query

/**
 * Implementation of App Widget functionality.
 */
class SabianWidget : AppWidgetProvider() {
    /**
     * Each instance gets a layout with no text set; the text comes only from the views posted by
     * getExtendedSabianInfo.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        if (hasInternetConnection(context)) {
            getExtendedSabianInfo(context);
        }
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * Runs for every broadcast delivered to this provider, so any widget action starts a fetch
     * when online; super first dispatches onUpdate and the other standard callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (hasInternetConnection(context)) {
            getExtendedSabianInfo(context);
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Request code 0 with the same intent yields one shared PendingIntent for all instances.
        val launchPendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val views = RemoteViews(context.packageName, R.layout.sabian_widget)
        views.setOnClickPendingIntent(R.id.degreeText, launchPendingIntent)
        views.setOnClickPendingIntent(R.id.sabianText, launchPendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Unlike the other check, this is a hard cast; a result is true as soon as any one of the four
     * transports matches, in order.
     */
    fun hasInternetConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    }



    companion object {

        /**
         * Scales to exactly the given size with filtering, so the aspect ratio is not preserved.
         */
        private fun resizeBitmap(
            original: Bitmap,
            width: Int,
            height: Int
        ): Bitmap {
            return Bitmap.createScaledBitmap(original, width, height, true)
        }

        /**
         * Gathers the request parameters synchronously, then returns at once; the widget changes
         * only in the asynchronous callback.
         */
        @JvmStatic
        fun getExtendedSabianInfo(context: Context) {
            val sharedPref =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The offset is stored as a string and parsed as a float, so "5.5" becomes 5.5.
            val offsetValue = sharedPref.getString("flutter.offset", null);
            var offsetNumber = 0.0;
            // A non-numeric stored value ends in the NumberFormatException handler with offset 0.
            try {
                if (offsetValue != null) {
                    offsetNumber = offsetValue.toFloat().toDouble();
                } else {
                    try {
                        val calendar = Calendar.getInstance(Locale.getDefault())
                        // Add zone offset and DST offset in minutes, convert to hours
                        val totalOffsetMinutes =
                            (calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 60000
                        // Convert to hours
                        val totalOffsetHours = totalOffsetMinutes.toFloat() / 60
                        // For UTC+5:30 with no DST, 19800000 ms / 60000 = 330 minutes, / 60 = 5.5
                        // hours; the integer division drops any seconds.
                        offsetNumber = totalOffsetHours.toDouble();
                    } catch (e: Exception) {
                        offsetNumber = 0.0;
                    }
                }
            } catch (e: NumberFormatException) {
                offsetNumber = 0.0;
                Log.e("MoonWidget", "Invalid offset value: $offsetValue")
            }

            // 24-hour local time such as "09:05", sent as the time parameter.
            val formattedTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

            val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())

            val currentYear = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so January is 0 and the request adds 1.
            val currentMonthNumber = calendar.get(Calendar.MONTH)
            val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
            var offsetValueToSend = 0f;
            // A zero offset, whether stored or derived, is recomputed from the device zone; a true
            // UTC zone therefore recomputes 0.
            if (offsetNumber != 0.0) {
                // Going through the string keeps the printed value: 5.5 becomes "5.5" and then
                // 5.5f.
                offsetValueToSend = offsetNumber.toString().toFloat();
            } else {
                try {
                    val calendar = Calendar.getInstance(Locale.getDefault())
                    // Add zone offset and DST offset in minutes, convert to hours
                    val totalOffsetMinutes =
                        (calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 60000
                    // Convert to hours
                    val totalOffsetHours = totalOffsetMinutes.toFloat() / 60
                    offsetValueToSend = totalOffsetHours;
                    val editor = sharedPref.edit()
                    // Stored as a float under "offset", a different key from the "flutter.offset"
                    // string read above.
                    editor.putFloat("offset", totalOffsetHours)
                    editor.apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The getter builds the client on first use, so !! sees a value; town is sent as an
            // empty string.
            RBRestClient.client!!.getExtendedMoonInfo(
                currentDayOfMonth,
                currentMonthNumber + 1,
                currentYear,
                "",
                formattedTime,
                offsetValueToSend.toString()
            ).enqueue(object : Callback<Any> {

                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Any code other than 200, including other 2xx codes, is ignored, and the
                    // widget keeps its current views.
                    if (response.code() == 200) {
                        // The body arrives as generic Gson maps and lists, so it is serialized
                        // back to text for JSONObject.
                        val json = Gson().toJson(response.body())
                        if (response.isSuccessful) {

                            try {

                                val result = JSONObject(json)
                                Log.e("Json", result.toString())
                                // Each getJSONObject throws if its key is missing; the catch below
                                // then skips the whole update.
                                val nextMoon = result.getJSONObject("nextMoon")
                                val nextLunar = result.getJSONObject("nextLunar")
                                val degreeInfo = result.getJSONObject("degree")
                                val moonInfo = result.getJSONObject("moonInfo")
                                val appWidgetManager = AppWidgetManager.getInstance(context)

                                // Tapping the updated texts opens nextMoon's FullUrl in a viewer
                                // chosen by the system.
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(nextMoon.getString("FullUrl"))
                                )
                                val views = RemoteViews(context.packageName, R.layout.sabian_widget)
                                val componentName = ComponentName(
                                    context, SabianWidget::class.java
                                )

                                Log.e("Sabian Widget", "Degree Data => " + moonInfo.getString("Degree"))
                                Log.e("Sabian Widget", "Sabian Data => " + degreeInfo.getString("sabian"))

                                // The degree is floored: 12.7 gives 12 and the text "12 - 13
                                // degrees" followed by the sign.
                                val wholeDegree = Math.floor(moonInfo.getDouble("Degree")).toInt()
                                Log.e("Sabian Widget", "Rounded Degree => $wholeDegree")

                                // Without a "degree" key this text is never set on the new views,
                                // so the degree line stays blank.
                                if (degreeInfo.has("degree")) {
                                    val degree = degreeInfo.getString("degree")
                                    if (degree != null && degree.isNotEmpty()) {
                                        views.setTextViewText(
                                            R.id.degreeText,
                                            "Sabian Symbol for Moon $wholeDegree - ${wholeDegree + 1} degrees ${degreeInfo.getString("sign")}"
                                        )
                                    } else {
                                        views.setTextViewText(R.id.degreeText, "")

                                    }
                                }

                                if (degreeInfo.has("sabian")) {
                                    views.setTextViewText(R.id.sabianText, degreeInfo.getString("sabian"))
                                } else {
                                    views.setTextViewText(R.id.sabianText, "")
                                }

                                // Request code 1 keeps this separate from the code-0 launch
                                // PendingIntent used by onUpdate.
                                val pendingIntent = PendingIntent.getActivity(
                                    context,
                                    1,
                                    intent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )
                                views.setOnClickPendingIntent(R.id.degreeText, pendingIntent)
                                views.setOnClickPendingIntent(R.id.sabianText, pendingIntent)
                                // Posted to the main thread with a 1000 ms delay; the manager and
                                // views are captured as built here.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    Log.e(
                                        "Sabian Widget",
                                        " ==> Sabian Widget has been updated."
                                    )
                                    // Updating by ComponentName gives every instance the same
                                    // views.
                                    appWidgetManager.updateAppWidget(componentName, views)
                                }, 1000)


                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                    }
                }

                // A failed request is only logged, so the widget keeps whatever it last showed.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Log.e("TAG", "onFailure: $t")
                    // Log error here since request failed
                }
            })
        }
    }

    /**
     * Holds a single shared Retrofit service for the moon-info endpoint.
     */
    class RBRestClient {
        interface RBApiInterface {
            /**
             * Resolved against BASE_URL; each argument becomes a query parameter of that name.
             */
            @GET("GetExtendedMoonInfo")
            fun getExtendedMoonInfo(
                @Query("day") day: Int,
                @Query("month") month: Int,
                @Query("year") year: Int,
                @Query("town") town: String?,
                @Query("time") time: String?,
                @Query("offset") offset: String?,
            ): Call<Any>

        }

        companion object {
            private var apiInterface: RBApiInterface? = null
            private const val BASE_URL = "https://stars-api.example/API/Astrology/"
            @JvmStatic
            val client: RBApiInterface?
                get() {
                    // Checks once without the lock and once inside it, so concurrent first callers
                    // normally build one instance.
                    if (apiInterface == null) {
                        synchronized(RBRestClient::class.java) {
                            if (apiInterface == null) {
                                val logging = HttpLoggingInterceptor()
                                // BODY level logs full request and response bodies for every call.
                                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                                // Each timeout is 60 seconds, so a stalled request can take up to
                                // a minute before onFailure runs.
                                val client = OkHttpClient.Builder()
                                    .readTimeout(60, TimeUnit.SECONDS)
                                    .connectTimeout(60, TimeUnit.SECONDS)
                                    .writeTimeout(60, TimeUnit.SECONDS)
                                    .addInterceptor(logging)

                                    .build()
                                val retrofit = Retrofit.Builder()
                                    .baseUrl(BASE_URL)
                                    .client(client)
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build()
                                // The created instance is kept for every later call to the getter.
                                apiInterface = retrofit.create(RBApiInterface::class.java)
                            }
                        }
                    }
                    return apiInterface
                }
        }
    }
}
