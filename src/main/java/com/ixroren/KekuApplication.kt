/*
 * Boots the application process and offers process-wide restart and exit. Android calls
 * attachBaseContext first, which installs MultiDex, and then onCreate, which stores the
 * application context in the companion before anything reads the lazy keku instance. Keku is built
 * from that context, so reading it any earlier would fail on the lateinit field. onCreate then
 * sets up logging, crash handling, activity tracking, settings migrations, call handling and the
 * network, country and permission observers in a fixed order. The companion holds the shared
 * context, the Keku instance and a main-thread handler, and restart and exit both finish
 * activities and hang up the call before calling System.exit.
 */
package com.ixroren

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDex
import com.crashlytics.android.Crashlytics
import com.ixroren.core.Keku
import com.ixroren.infra.FatalExceptionHandler
import com.ixroren.infra.LoggerConfiguration
import com.ixroren.infra.createLogger
import com.ixroren.service.NetworkConnectivityListener
import com.ixroren.service.db.ContSyncDbHandler
import com.ixroren.service.db.ServSyncDbHandler
import com.ixroren.service.notification.NotificationChannel
import com.ixroren.service.notification.NotificationGroup
import com.ixroren.settings.Settings
import com.ixroren.settings.SettingsMigrations
import com.ixroren.ui.Navigation
import com.ixroren.ui.utils.log
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import com.ixroren.utils.permissons.getPermissionsManager
import io.fabric.sdk.android.Fabric
import io.reactivex.functions.Consumer
import org.slf4j.Logger

class KekuApplication : Application()
{
    /**
     * Lazy, so the logger is created on first use, which in onCreate comes after setupLogging.
     */
    private val log: Logger by lazy { createLogger(KekuApplication::class.java) }


    override fun attachBaseContext(base: Context)
    {
        super.attachBaseContext(base)

        try
        {
            MultiDex.install(this)
        } catch (e: Exception)
        {
            // The MultiDex failure is swallowed only when Robolectric is on the classpath; on a
            // device the exception propagates out of attachBaseContext.
            if (!isInUnitTestEnvironment)
            {
                throw e
            }
        }
    }


    override fun onCreate()
    {
        super.onCreate()

        // Crashlytics is not started under Robolectric.
        if (!isInUnitTestEnvironment)
        {
            Fabric.with(this, Crashlytics())
        }

        // Must run before keku or context is read, because _context is lateinit and the lazy Keku
        // is constructed from it.
        initSelfContext(this)

        setupLogging()
        log.debug("--> Application started! <--")

        setupFatalExceptionHandler()

        registerActivityLifecycleCallbacks(KekuActivitiesLifecycleListener)

        performSettingsMigrations()

        // Runs only after SettingsMigrations.apply has returned.
        keku.handleApplicationUpgrade()

        if (!isInUnitTestEnvironment)
        {
            setupNotificationGroupsAndChannels()
        }

        handleCurrentCall()

        registerNetworkReceiver()

        detectCountry()

        observeGrantedPermissions()

        setupBackgroundHandler()
    }


    private fun setupBackgroundHandler()
    {
        val backgroundHandler = AppBackgroundStateHandler(keku.callsManager)

        KekuActivitiesLifecycleListener.currentActivityListeners.add(backgroundHandler)
    }


    private fun observeGrantedPermissions()
    {
        getPermissionsManager()
            .grantedPermissions.bind { permissions -> log.warn("--- Permissions: ---< {} >", permissions.map { it.name }) }
    }


    private fun handleCurrentCall()
    {
        // Every value emitted by currentCall, including an empty one, is passed to callHandler;
        // nullable unwraps it to the call or null.
        keku.callsManager.currentCall.observableValue.subscribe(Consumer { call -> keku.callHandler.handle(call.nullable) })
    }


    private fun performSettingsMigrations()
    {
        SettingsMigrations.apply(this)
    }


    private fun registerNetworkReceiver()
    {
        registerReceiver(NetworkConnectivityListener(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }


    private fun setupNotificationGroupsAndChannels()
    {
        log.debug("Initializing notifications groups and channels...")
        NotificationGroup.setup(this)
        NotificationChannel.setup(this)
    }


    private fun detectCountry()
    {
        keku.locationDetector.country.bind { log.warn("--- COUNTRY ISO: ---< {} >", it.nullable) }
    }


    private fun setupFatalExceptionHandler()
    {
        FatalExceptionHandler.setup(this)
    }


    private fun setupLogging()
    {
        // File logging is fixed to off, and the serial executor is passed to the logger setup.
        val fileLoggingEnabled = false
        LoggerConfiguration.setup(this, fileLoggingEnabled, AsyncTask.SERIAL_EXECUTOR)
    }


    companion object
    {
        private lateinit var _context: Context

        val context: Context
            get() = _context

        private val exitHandler by lazy { Handler(Looper.getMainLooper()) }

        // 100 is the top of ToneGenerator's 0 to 100 volume range; the generator plays on the
        // voice call stream and is created once, on first access.
        @JvmStatic
        val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100) }

        @JvmStatic
        val keku by lazy { Keku(context) }

        // Detects Robolectric by trying to load its class; the result is computed once and then
        // cached.
        private val isInUnitTestEnvironment by lazy {
            try
            {
                Class.forName("org.robolectric.Robolectric")
                true
            }
            catch (e: ClassNotFoundException)
            {
                false
            }
        }

        val currentActivity: Activity?
            get() = KekuActivitiesLifecycleListener.currentActivity

        private fun initSelfContext(context: Context)
        {
            _context = context
        }


        @JvmStatic
        @JvmOverloads
        fun restart(logout: Boolean = false)
        {
            prepareToShutdownApplication(logout)
            val navigation = Navigation(context)
            val flags = PendingIntent.FLAG_CANCEL_CURRENT
            // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent with the same
            // request code, so repeated restarts leave a single scheduled launch.
            val pendingIntent = PendingIntent.getActivity(context, 987466789, navigation.intents.openSplashActivity(), flags)
            // The alarm fires 1000 ms from now, but the process exits after 500 ms, so the splash
            // activity opens only after this process has ended.
            context.getSystemService<AlarmManager>(SystemService.AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent)
            exitHandler.postDelayed({ shutdownNow() }, 500)
        }


        @JvmStatic
        @JvmOverloads
        fun exit(logout: Boolean = false)
        {
            prepareToShutdownApplication(logout)
            // Posting to the main looper lets the current message finish before the process is
            // killed.
            exitHandler.post { shutdownNow() }
        }


        private fun prepareToShutdownApplication(logout: Boolean)
        {
            KekuActivitiesLifecycleListener.runningActivities
                .forEach { it.finish() }

            // Hangs up an ongoing call, if there is one, before the process ends.
            keku.callsManager.currentCall.value.nullable?.hangup()

            // Settings and both sync databases are cleared only on logout; a plain restart or exit
            // keeps them.
            if (logout)
            {
                Settings(context).cleanOnLogout()
                ServSyncDbHandler.get(context).remove()
                ContSyncDbHandler.get(context).remove()
            }
        }


        private fun shutdownNow()
        {
            log.warn("App will now terminate.")
            System.exit(0)
        }
    }

}
