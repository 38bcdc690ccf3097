/*
 * Builds the single DriverRepository when the process starts and reports foreground and background
 * changes for the whole app through it. It also schedules a periodic SyncWorker that runs only
 * while a network is connected. onCreate assigns the lateinit repository before it registers the
 * lifecycle observer, so onStart and onStop can always use it.
 */
package ru.galritro.driver

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.galritro.driver.data.DriverRepository
import ru.galritro.driver.sync.SyncWorker
import java.util.concurrent.TimeUnit

open class GalritroApplication : Application(), DefaultLifecycleObserver {
    lateinit var repository: DriverRepository
        private set
    /**
     * SupervisorJob keeps the scope alive if one heartbeat launch fails, so later launches still
     * run.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super<Application>.onCreate()
        repository = DriverRepository(this)
        // The process-wide owner reports start and stop once for the whole app, not once for each
        // activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        schedulePeriodicSync()
    }

    override fun onStart(owner: LifecycleOwner) {
        repository.updateAppState("active")
        appScope.launch { repository.heartbeat(true) }
    }

    override fun onStop(owner: LifecycleOwner) {
        repository.updateAppState("background")
        appScope.launch { repository.heartbeat(true) }
    }

    private fun schedulePeriodicSync() {
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-enqueued job of this name as it is, so restarting the app does
        // not reset its 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "galritro-driver-periodic-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
