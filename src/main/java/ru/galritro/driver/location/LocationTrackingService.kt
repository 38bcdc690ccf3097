/*
 * Runs a foreground service that sends the device location to the driver repository while tracking
 * is on. onStartCommand checks the stored state and the location permission, then goes foreground
 * with a notification that has a stop action. It then holds a partial wake lock, subscribes this
 * listener to the network and GPS providers, and asks each enabled provider for one immediate fix.
 * Every fix that reaches onLocationChanged is published to the repository on an IO coroutine, and
 * each lifecycle step is recorded as a service event. A coroutine that watches the repository
 * state stops the service once tracking is turned off, and onDestroy removes subscriptions, jobs,
 * pending one-shot requests and the wake lock.
 */
package ru.galritro.driver.location

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.galritro.driver.MainActivity
import ru.galritro.driver.R
import ru.galritro.driver.GalritroApplication
import ru.galritro.driver.data.DriverRepository

import unnamed.WorkerLogger

/**
 * The service is also the LocationListener passed to LocationManager, so provider fixes and enable
 * or disable callbacks arrive on this same instance.
 */
class LocationTrackingService : Service(), LocationListener {
    private lateinit var repository: DriverRepository
    private var locationManager: LocationManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var trackingStateJob: Job? = null
    private var wakeLockJob: Job? = null
    /**
     * SupervisorJob keeps one failing child coroutine, such as a publish, from cancelling its
     * siblings; the scope is cancelled in onDestroy and cannot be reused after that.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastWakeLockRenewal = 0L
    /**
     * Starts at the construction time rather than zero and moves forward only for fixes that pass
     * both the accuracy check and the age check in onLocationChanged.
     */
    private var lastAccurateFixElapsed = SystemClock.elapsedRealtime()
    /**
     * Tracks in-flight getCurrentLocation requests so that a resubscribe or onDestroy can cancel
     * them.
     */
    private val cancellationSignals = mutableListOf<CancellationSignal>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        repository = (application as GalritroApplication).repository
        locationManager = getSystemService(LocationManager::class.java)
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.tracking_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.tracking_channel_body)
                setShowBadge(false)
            },
        )
        repository.recordServiceEvent("service_created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes from the notification button; clearing the persisted flag makes
        // later starts fail the state check at the next step.
        if (intent?.action == ACTION_STOP_TRACKING) {
            repository.recordServiceEvent("service_stop_requested", "notification")
            repository.setTrackingEnabled(false)
            stopSelf()
            return START_NOT_STICKY
        }

        val state = repository.state.value
        // Any one of the three missing conditions skips the start, and the logged details record
        // which ones failed.
        if (!state.isActivated || !state.trackingEnabled || !hasLocationPermission()) {
            repository.recordServiceEvent(
                "service_start_skipped",
                details = buildJsonObject {
                    put("activated", state.isActivated)
                    put("tracking_enabled", state.trackingEnabled)
                    put("location_permission", hasLocationPermission())
                },
            )
            stopSelf()
            return START_NOT_STICKY
        }

        // startForeground can throw SecurityException when location foreground use is not allowed;
        // tracking is then switched off so the start is not retried.
        try {
            // The three-argument startForeground exists only from Q, so older versions use the
            // two-argument call.
            val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            }
            val notification = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, foregroundServiceType)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, foregroundServiceType)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (t: SecurityException) {
            repository.recordServiceEvent("service_foreground_failed", t::class.java.simpleName)
            repository.setTrackingEnabled(false)
            stopSelf()
            return START_NOT_STICKY
        }

        // Read before markServiceRunning so that a repeat start command on a running service is
        // logged differently from a first start.
        val wasRunning = repository.state.value.serviceRunning
        repository.markServiceRunning(true)
        repository.recordServiceEvent(
            if (wasRunning) "service_start_command" else "service_started",
            details = buildJsonObject {
                // A null intent means the system recreated this sticky service after killing it.
                put("sticky_restart", intent == null)
                put("start_flags", flags)
            },
        )
        // Each acquire carries a 5-minute timeout, so the lock stays held only while the loop
        // below keeps renewing it every 15 s.
        acquireWakeLock()
        subscribeToProviders()
        // Cancelling before relaunching keeps repeated start commands from stacking loops.
        wakeLockJob?.cancel()
        wakeLockJob = scope.launch {
            while (isActive) {
                delay(UPDATE_INTERVAL_MS)
                lastWakeLockRenewal = SystemClock.elapsedRealtime()
                acquireWakeLock()
            }
        }
        trackingStateJob?.cancel()
        // Whenever an emitted state has tracking disabled, stopSelf is called, so turning tracking
        // off anywhere shuts the service down.
        trackingStateJob = scope.launch {
            repository.state.collect { current ->
                if (!current.trackingEnabled) stopSelf()
            }
        }
        WorkerLogger.schedule(this)
        // START_STICKY lets the system recreate the service after a kill, and that restart arrives
        // with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Wrapped so that a failure here cannot skip the rest of the teardown.
        runCatching { locationManager?.removeUpdates(this) }
        trackingStateJob?.cancel()
        wakeLockJob?.cancel()
        cancellationSignals.forEach { it.cancel() }
        cancellationSignals.clear()
        // Because reference counting is off, a single release frees the lock no matter how many
        // times it was acquired.
        wakeLock?.takeIf { it.isHeld }?.release()
        repository.markServiceRunning(false)
        repository.recordServiceEvent("service_destroyed")
        // Cancelling the scope also cancels any publishLocation calls still running.
        scope.cancel()
        super.onDestroy()
    }


    override fun onTaskRemoved(rootIntent: Intent?) {
        repository.recordServiceEvent("task_removed")
        val alarmManager = getSystemService(AlarmManager::class.java)
        if (alarmManager != null) {
            // Uses the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP: now plus 60 000
            // ms.
            val triggerAt = SystemClock.elapsedRealtime() + WATCHDOG_DELAY_MS
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a second task
            // removal replaces the earlier alarm instead of adding another.
            val alarmIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, TrackingWatchdogReceiver::class.java).setAction(ACTION_WATCHDOG_CHECK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // setAndAllowWhileIdle lets the alarm fire even while the device is idle.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                alarmIntent,
            )
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onLocationChanged(location: Location) {
        // A fix counts as accurate only if it reports an accuracy between 0 and 150 m; a reading
        // of 200 m, or no accuracy at all, fails.
        val isAccurate = location.hasAccuracy() && location.accuracy in 0f..MAX_DISPATCH_ACCURACY_METERS
        if (isAccurate) {
            // Both values are on the elapsed-realtime clock in milliseconds; for example, now 500
            // 000 and fix 430 000 give an age of 70 000, which is within 120 000 and passes, while
            // a negative age fails.
            val ageMillis = SystemClock.elapsedRealtime() - (location.elapsedRealtimeNanos / 1_000_000L)
            if (ageMillis in 0..MAX_DISPATCH_AGE_MS) {
                lastAccurateFixElapsed = SystemClock.elapsedRealtime()
            }
        }
        // Every fix is published whatever its accuracy or age; those checks only decide whether
        // lastAccurateFixElapsed moves.
        scope.launch { repository.publishLocation(location) }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * Reuses the single lock once it has been created, so repeated calls only renew its timeout.
     */
    private fun acquireWakeLock() {
        val lock = wakeLock
            ?: getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galritro:tracking")
                ?.also {
                    it.setReferenceCounted(false)
                    wakeLock = it
                }
        lock?.acquire(5 * 60 * 1000L)
    }

    private fun subscribeToProviders() {
        if (!hasLocationPermission()) {
            repository.recordServiceEvent("location_subscription_skipped", "permission_missing")
            return
        }
        val manager = locationManager
        if (manager == null) {
            repository.recordServiceEvent("location_subscription_skipped", "location_manager_missing")
            return
        }
        try {
            val allProviders = manager.allProviders
            // Network comes first, then GPS, each kept only if the device has it; providers that
            // are present but disabled are still subscribed.
            val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).filter {
                it in allProviders
            }
            providers.forEach { provider ->
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, this)
                repository.recordServiceEvent(
                    "location_subscribed",
                    provider,
                    buildJsonObject {
                        put("provider_enabled", manager.isProviderEnabled(provider))
                        put("interval_ms", UPDATE_INTERVAL_MS)
                        put("distance_m", 0f)
                    },
                )
            }
            if (providers.isEmpty()) {
                repository.recordServiceEvent("location_subscription_skipped", "no_providers")
            }
            // Only enabled providers get a one-shot request, because a disabled one could not
            // return a fix.
            requestInitialLocations(manager, providers.filter(manager::isProviderEnabled))
        } catch (t: SecurityException) {
            repository.recordServiceEvent("location_subscription_failed", t::class.java.simpleName)
            stopSelf()
        } catch (t: IllegalArgumentException) {
            repository.recordServiceEvent("location_subscription_failed", t::class.java.simpleName)
        }
    }

    private fun requestInitialLocations(manager: LocationManager, providers: List<String>) {
        if (!hasLocationPermission()) return
        // getCurrentLocation exists only from R; older versions fall back to a recent last-known
        // fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Clears earlier one-shot requests so a resubscribe from onProviderEnabled does not
            // leave duplicates running.
            cancellationSignals.forEach { it.cancel() }
            cancellationSignals.clear()
            providers.forEach { provider ->
                val signal = CancellationSignal()
                cancellationSignals += signal
                val executor = ContextCompat.getMainExecutor(this)
                // The callback runs on the main thread, removes its own signal, and passes on only
                // a non-null fix.
                manager.getCurrentLocation(provider, signal, executor) { location ->
                    cancellationSignals.remove(signal)
                    if (location != null) {
                        onLocationChanged(location)
                    }
                }
                // Gives each one-shot request at most 15 s before it is cancelled.
                scope.launch {
                    delay(UPDATE_INTERVAL_MS)
                    signal.cancel()
                }
            }
        } else {
            // Only last known fixes from the recent past are used, the newest one wins
            providers.mapNotNull { provider ->
                runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
            }.filter { System.currentTimeMillis() - it.time <= MAX_LAST_KNOWN_AGE_MS }
                .maxByOrNull { it.time }
                ?.let(::onLocationChanged)
        }
    }

    /**
     * Runs the whole subscription again, including new one-shot requests for every enabled
     * provider.
     */
    override fun onProviderEnabled(provider: String) {
        // The provider name is cut to 40 characters before it is logged.
        repository.recordServiceEvent("provider_enabled", provider.take(40))
        subscribeToProviders()
    }

    override fun onProviderDisabled(provider: String) {
        repository.recordServiceEvent("provider_disabled", provider.take(40))
    }

    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Request code 1 and the stop action send this tap back through onStartCommand, where the
        // stop branch handles it.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, LocationTrackingService::class.java).setAction(ACTION_STOP_TRACKING),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pin)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(getString(R.string.tracking_notification_text))
            .setContentIntent(openIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.stop_tracking), stopIntent)
            .build()
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val ACTION_STOP_TRACKING = "ru.galritro.driver.STOP_TRACKING"
        private const val ACTION_WATCHDOG_CHECK = "ru.galritro.driver.WATCHDOG_CHECK"
        private const val CHANNEL_ID = "galritro-location"
        private const val NOTIFICATION_ID = 1801

        /**
         * One 15-second value serves as the provider update interval, the renewal loop period and
         * the one-shot request timeout.
         */
        private const val UPDATE_INTERVAL_MS = 15_000L
        private const val WATCHDOG_DELAY_MS = 60_000L
        /**
         * Before R, a last-known fix older than 15 minutes is ignored.
         */
        private const val MAX_LAST_KNOWN_AGE_MS = 15 * 60 * 1000L
        /**
         * Fixes older than 2 minutes do not update lastAccurateFixElapsed.
         */
        private const val MAX_DISPATCH_AGE_MS = 120_000L
        private const val MAX_DISPATCH_ACCURACY_METERS = 150f

        /** Starts tracking as a foreground service; onStartCommand checks the state again. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationTrackingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationTrackingService::class.java))
        }
    }
}
