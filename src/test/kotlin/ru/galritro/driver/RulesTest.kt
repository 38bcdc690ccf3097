package ru.galritro.driver

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.galritro.driver.data.AdaptiveLocationPolicy
import ru.galritro.driver.data.AdaptiveLocationSample
import ru.galritro.driver.data.ApiClient
import ru.galritro.driver.data.DriverSession
import ru.galritro.driver.data.MobileFallbackConfiguration
import ru.galritro.driver.data.TripArchive

/** The rules under the jobs: which fixes are sent, which fallback is usable, archive order. */
class RulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun fix(lat: Double, seconds: Long, accuracy: Double = 10.0, speed: Double? = null) =
        AdaptiveLocationSample(lat, 37.6, seconds * 1000, accuracy, gpsSpeedMps = speed)

    @Test
    fun locationPolicySendsTheFirstFarAndOverdueFixesOnly() {
        val policy = AdaptiveLocationPolicy()
        assertEquals("inaccurate", policy.evaluate(fix(55.0, 0, accuracy = 200.0)).reason)
        assertEquals("first", policy.evaluate(fix(55.0, 10)).reason)
        assertEquals("stale", policy.evaluate(fix(55.1, 10)).reason)
        // 50 m after 60 s while standing: too near and not yet due.
        assertFalse(policy.evaluate(fix(55.00045, 70, speed = 0.0)).shouldSend)
        // About 1.1 km away.
        assertEquals("distance", policy.evaluate(fix(55.01, 80)).reason)
        assertEquals("interval", policy.evaluate(fix(55.01, 380, speed = 0.0)).reason)
    }

    @Test
    fun forceLatestSendsAnUnsentFixOnce() {
        val policy = AdaptiveLocationPolicy()
        assertFalse(policy.forceLatest("status").shouldSend)
        policy.evaluate(fix(55.0, 0))
        policy.evaluate(fix(55.0001, 30, speed = 0.0))
        assertTrue(policy.forceLatest("status").shouldSend)
        assertFalse(policy.forceLatest("status").shouldSend)
        policy.reset()
        assertFalse(policy.forceLatest("status").shouldSend)
    }

    @Test
    fun fallbackIsUsableOnlyForAnEnabledYandexFormWithAllFields() {
        val fields = mapOf("driver" to "1", "event" to "2", "location" to "3", "technical" to "4")
        val usable = MobileFallbackConfiguration(true, "yandex_forms", "abc", "https://api.forms.yandex.net/v1/surveys/abc/form", fields)
        assertTrue(usable.isUsable())
        listOf(
            usable.copy(enabled = false),
            usable.copy(provider = "google_forms"),
            usable.copy(submitUrl = "http://api.forms.yandex.net/v1/surveys/abc/form"),
            usable.copy(submitUrl = "https://forms.example.com/v1/surveys/abc/form"),
            usable.copy(submitUrl = "https://api.forms.yandex.net/v1/surveys/other/form"),
            usable.copy(submitUrl = "https://api.forms.yandex.net/v1/surveys/abc/form?x=1"),
            usable.copy(fields = fields - "technical"),
            MobileFallbackConfiguration(),
        ).forEach { assertFalse(it.toString(), it.isUsable()) }
    }

    @Test
    fun archiveUploadsChunksInOrderAndResendsARefusedOne() = runBlocking {
        TestPortal().use { portal ->
            val json = Json { ignoreUnknownKeys = true }
            val api = ApiClient(json)
            val session = DriverSession(driverId = 7, tripId = 5, orgId = 1, number = "A7")
            val archive = TripArchive(folder.newFolder(), json)
            archive.start(portal.url, session, "tok")
            repeat(3) { archive.append("event", JsonPrimitive(it)) }
            portal.refuseChunks = true
            assertFalse(archive.sync(api, session, "tok", portal.url))
            portal.refuseChunks = false
            assertTrue(archive.sync(api, session, "tok", portal.url))
            archive.append("event", JsonPrimitive(3))
            assertTrue(archive.sync(api, session, "tok", portal.url))
            val chunks = portal.requests.filter { "/chunks/" in it }.map { it.substringAfterLast('/') }
            assertEquals(listOf("1", "1", "4"), chunks)
        }
    }
}
