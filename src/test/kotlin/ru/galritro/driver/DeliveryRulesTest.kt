package ru.galritro.driver

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galritro.driver.data.DriverStatus

/** The repository's rules for activation input, closed sessions and the delivery queue. */
@RunWith(RobolectricTestRunner::class)
class DeliveryRulesTest {
    private val portal = TestPortal()
    private val repository = ApplicationProvider.getApplicationContext<GalritroApplication>().repository
    private val state get() = repository.state.value

    @After
    fun closePortal() = portal.close()

    private fun activate(code: String = "123456", address: String = portal.url) = runBlocking {
        repository.updateBaseUrl(address)
        repository.activate(code, "test")
    }

    @Test
    fun activationKeepsTheFirstSixDigitsAndTrimsTheAddress() {
        assertFalse(activate(code = "abc"))
        assertEquals("Введите код поездки", state.error)
        assertTrue(portal.requests.isEmpty())
        assertTrue(activate(code = "12-34 56 78", address = " ${portal.url}/ "))
        assertTrue(state.isActivated)
    }

    @Test
    fun aClosedSessionIsClearedOnlyWhenNothingIsQueued() = runBlocking {
        activate()
        portal.token = "closed"
        repository.refreshShipments()
        assertFalse(state.isActivated)

        portal.token = "tok"
        assertTrue(activate())
        portal.syncStatus = 503
        repository.sendStatus(DriverStatus.STOPPED, null)
        portal.token = "closed"
        repository.refreshShipments()
        assertTrue(state.isActivated)
        assertTrue(state.error!!.contains("Не подтверждено событий: 1"))
    }

    @Test
    fun theQueueKeepsOneHeartbeatAndEventsTheServerRejects() = runBlocking {
        activate()
        portal.syncStatus = 503
        repository.heartbeat(force = true)
        repository.heartbeat(force = true)
        assertEquals(1, state.queuedEvents)

        portal.syncStatus = 200
        portal.rejectType = "status"
        repository.sendStatus(DriverStatus.MEAL, null)
        assertEquals(1, state.queuedEvents)
        assertTrue(state.error!!.contains("ошибка в данных"))
        assertEquals(2, portal.eventsOf("heartbeat").size)
    }
}
