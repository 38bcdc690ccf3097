package ru.galritro.driver

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galritro.driver.data.DriverStatus
import ru.galritro.driver.location.LocationTrackingService
import ru.galritro.driver.location.TrackingWatchdogReceiver
import ru.galritro.driver.location.TrackingWatchdogWorker
import ru.galritro.driver.sync.SyncWorker

/** Tracking service, watchdog and periodic sync, as the system starts them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val portal = TestPortal()
    private val app = ApplicationProvider.getApplicationContext<GalritroApplication>()
    private val repository get() = app.repository

    @Before
    fun activateWithTrackingOn() {
        repository.updateBaseUrl(portal.url)
        assertTrue(runBlocking { repository.activate("123456", "test") })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        repository.setTrackingEnabled(true)
    }

    @After
    fun closePortal() = portal.close()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun trackingRunsInTheForegroundSendsFixesAndStopsFromTheNotification() {
        val controller = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.tracking_notification_title), shadowOf(notification).contentTitle)
        assertTrue(repository.state.value.serviceRunning)

        service.onLocationChanged(
            Location("gps").apply {
                latitude = 55.75
                longitude = 37.61
                accuracy = 12f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        waitFor { portal.eventsOf("location").isNotEmpty() }
        assertEquals("55.75", portal.eventsOf("location").single()["lat"]?.jsonPrimitive?.content)

        controller.withIntent(Intent(app, LocationTrackingService::class.java).setAction("ru.galritro.driver.STOP_TRACKING"))
            .startCommand(0, 2)
        assertFalse(repository.state.value.trackingEnabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun watchdogAlarmAndWorkRestartTrackingThatShouldRun() {
        app.sendBroadcast(Intent("ru.galritro.driver.WATCHDOG_CHECK").setClass(app, TrackingWatchdogReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        TestListenableWorkerBuilder<TrackingWatchdogWorker>(app).build().startWork().get()
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun periodicSyncIsScheduledAndItsRunFlushesTheQueue() {
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("galritro-driver-periodic-sync").get()
        assertEquals(1, scheduled.size)
        portal.syncStatus = 503
        runBlocking { repository.sendStatus(DriverStatus.DRIVING, null) }
        assertEquals(1, repository.state.value.queuedEvents)

        portal.syncStatus = 200
        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(0, repository.state.value.queuedEvents)
        assertEquals(1, portal.eventsOf("status").size)
    }
}
