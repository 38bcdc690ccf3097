package unnamed

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ru.galritro.driver.GalritroApplication
import ru.galritro.driver.location.LocationTrackingService
import ru.galritro.driver.location.TrackingWatchdogWorker

/**
 * The tracking watchdog: schedule keeps a periodic TrackingWatchdogWorker queued while the service
 * runs, and record logs each check and starts the service again when an activated driver has
 * tracking on but the service is not running.
 */
object WorkerLogger {
    const val WORK_NAME = "galritro-tracking-watchdog"

    @JvmStatic
    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(TrackingWatchdogWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    @JvmStatic
    fun record(context: Context, source: String) {
        val repository = (context.applicationContext as GalritroApplication).repository
        val state = repository.state.value
        val restart = state.isActivated && state.trackingEnabled && !state.serviceRunning
        repository.recordServiceEvent("watchdog_check", source)
        if (restart) LocationTrackingService.start(context)
    }
}
