package ru.galritro.driver.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.WorkerLogger

/**
 * Receives the watchdog alarm that LocationTrackingService sets when its task is removed, and
 * restarts tracking through WorkerLogger when it should still be running.
 */
class TrackingWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "ru.galritro.driver.WATCHDOG_CHECK") WorkerLogger.record(context, "alarm")
    }
}
