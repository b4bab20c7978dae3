/*
 * Each start request briefly puts the service in the foreground and then, if a network is active,
 * asks MoonWidget and SabianWidget to fetch and redraw their data. onCreate sets up a fused
 * location client and a background HandlerThread, and onDestroy tears both down. Removing the
 * app's task stops the service.
 */
package io.cordova.zallemex.MoonWidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import io.cordova.zallemex.R
import io.cordova.zallemex.SabianWidget.SabianWidget

@Suppress("DEPRECATION")
class MoonService : Service() {

    companion object {
        private const val TAG = "MoonService"
    }

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var handlerThread: HandlerThread? = null

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        Log.d(TAG, "MoonService created.")
        // Started at background priority here and ended in onDestroy with quitSafely, which lets
        // already queued messages finish before the looper stops.
        handlerThread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread?.start()
    }

    /**
     * Runs on every start request, with the notification step before the network check;
     * MoonWidget's refresh only enqueues its request, so this returns before any data arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "MoonService started.")
        createNotificationChannel()

        if (hasInternetConnection(this)) {
            // Refresh both widgets
            MoonWidget.getExtendedMoonInfo(this)
            SabianWidget.getExtendedSabianInfo(this)
        }

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again, possibly with a null intent, which this method never reads.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Updates are removed only when both a client and a callback exist; otherwise this block
        // does nothing.
        fusedLocationClient?.let { client ->
            locationCallback?.let { callback ->
                client.removeLocationUpdates(callback)
            }
        }
        handlerThread?.quitSafely()
        Log.d(TAG, "MoonService stopped.")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopSelf()
    }

    /**
     * Only the transport type is checked, not whether the network reaches the internet; no active
     * network or no capabilities returns false.
     */
    fun hasInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }

    /**
     * On Android 8.0 and later the channel must exist before startForeground; creating it again
     * with the same id leaves the existing channel in place.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "1100110111"
            val channel = NotificationChannel(
                channelId,
                "Foreground Service",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_SECRET
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
                .setOngoing(false)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setChannelId(channelId)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .clearActions()
                .setAutoCancel(true)

            // stopForeground(true) leaves the foreground at once and removes notification 1, so it
            // is posted only for that moment.
            startForeground(1, notificationBuilder.build())
            stopForeground(true)
        } else {
            // Below Android 8.0 the service enters the foreground with an empty Notification and
            // stays there, since this path never calls stopForeground.
            startForeground(1, Notification())
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
