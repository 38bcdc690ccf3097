package ru.galritro.driver.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.galritro.driver.GalritroApplication
import ru.galritro.driver.data.SyncResult

class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // The cast assumes the manifest's application class is GalritroApplication; any other
        // application class throws ClassCastException here.
        val repository = (applicationContext as GalritroApplication).repository
        // QUEUED or RELAYED means work is still pending, so retry lets WorkManager reschedule it;
        // any other result ends the job as success.
        return when (repository.flushQueue(true)) {
            SyncResult.QUEUED, SyncResult.RELAYED -> Result.retry()
            else -> Result.success()
        }
    }
}
