/*
 * Maps Android system services to typed singleton objects, so callers write
 * SystemService.Vibrator.get(context) and get a typed instance without casting getSystemService
 * results themselves. Each object passes its service name to the sealed base, whose get looks the
 * service up by that name. A few objects override get to wrap, redirect or guard that lookup.
 * Because the class is sealed, the set of services is closed to this file, so a when over
 * SystemService can be exhaustive. Objects marked with RequiresApi are only meant for devices at
 * or above that API level.
 */
package com.ixroren.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.annotation.RequiresApi

sealed class SystemService<out T>(val name: String) {
    /**
     * Looks the service up by the name given to the constructor and casts the result to the type
     * argument the subclass object declares.
     */
    open fun get(context: Context): T = context.getSystemService(name) as T

    object WindowManager : SystemService<android.view.WindowManager>(Context.WINDOW_SERVICE)
    object LayoutInflater : SystemService<android.view.LayoutInflater>(Context.LAYOUT_INFLATER_SERVICE)
    object ActivityManager : SystemService<android.app.ActivityManager>(Context.ACTIVITY_SERVICE)
    object PowerManager : SystemService<android.os.PowerManager>(Context.POWER_SERVICE)
    object AlarmManager : SystemService<android.app.AlarmManager>(Context.ALARM_SERVICE)
    object NotificationManagerCompat : SystemService<android.support.v4.app.NotificationManagerCompat>(Context.NOTIFICATION_SERVICE) {
        /**
         * Shares the notification name with NotificationManager but ignores it here, building the
         * support wrapper from the context instead of calling getSystemService.
         */
        override fun get(context: Context): android.support.v4.app.NotificationManagerCompat {
            return android.support.v4.app.NotificationManagerCompat.from(context)
        }
    }
    object NotificationManager : SystemService<android.app.NotificationManager>(Context.NOTIFICATION_SERVICE)
    object KeyguardManager : SystemService<android.app.KeyguardManager>(Context.KEYGUARD_SERVICE)
    object LocationManager : SystemService<android.location.LocationManager>(Context.LOCATION_SERVICE)
    object SearchManager : SystemService<android.app.SearchManager>(Context.SEARCH_SERVICE)
    object Vibrator : SystemService<android.os.Vibrator>(Context.VIBRATOR_SERVICE)
    object ConnectivityManager : SystemService<android.net.ConnectivityManager>(Context.CONNECTIVITY_SERVICE)
    object WifiManager : SystemService<android.net.wifi.WifiManager>(Context.WIFI_SERVICE) {
        /**
         * The lookup goes through the application context rather than the context passed in, such
         * as an activity.
         */
        override fun get(context: Context): android.net.wifi.WifiManager = super.get(context.applicationContext)
    }
    object SensorManager : SystemService<android.hardware.SensorManager>(Context.SENSOR_SERVICE)
    object AudioManager : SystemService<android.media.AudioManager>(Context.AUDIO_SERVICE)
    object MediaRouter : SystemService<android.media.MediaRouter>(Context.MEDIA_ROUTER_SERVICE)

    /**
     * This method is Nullable: if you are using this service and run your app
     * on tablet - it is better to check this manager for non-nullity.
     *
     * [TelephonyManager] also requires [android.permission.READ_PHONE_STATE]
     * permission: if it is disabled - [get] method will return null.
     */
    object TelephonyManager : SystemService<android.telephony.TelephonyManager?>(Context.TELEPHONY_SERVICE) {
        /**
         * Returns null unless both checks pass, so callers must handle null even on phones.
         */
        override fun get(context: Context): android.telephony.TelephonyManager? {
            val telephony = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            // checkPermission with one argument is used here as a true-or-false result; only a
            // true value lets the lookup run.
            val hasPermission = context.checkPermission(Manifest.permission.READ_PHONE_STATE)
            return if (telephony && hasPermission) super.get(context) else null
        }
    }

    object InputMethodManager : SystemService<android.view.inputmethod.InputMethodManager>(Context.INPUT_METHOD_SERVICE)
    object UiModeManager : SystemService<android.app.UiModeManager>(Context.UI_MODE_SERVICE)
    object DownloadManager : SystemService<android.app.DownloadManager>(Context.DOWNLOAD_SERVICE)

    /**
     * On API levels below the one marked, these objects' service names are not meant to be used,
     * so guard calls with a version check.
     */
    @RequiresApi(22)
    object SubscriptionManager : SystemService<android.telephony.SubscriptionManager>(Context.TELEPHONY_SUBSCRIPTION_SERVICE)

    @RequiresApi(21)
    object BatteryManager : SystemService<android.os.BatteryManager>(Context.BATTERY_SERVICE)

    /**
     * The name is a plain string rather than a Context constant, so it must match the registered
     * service name exactly.
     */
    @RequiresApi(21)
    object JobScheduler : SystemService<android.app.job.JobScheduler>("jobscheduler")

    @RequiresApi(23)
    object NetworkStatsManager : SystemService<android.app.usage.NetworkStatsManager>(Context.NETWORK_STATS_SERVICE)
}
