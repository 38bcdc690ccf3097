package ru.galritro.driver

import android.Manifest
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.galritro.driver.location.LocationTrackingService

/** The jobs as a driver starts them on the screens, against a local portal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class ScreenJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val portal = TestPortal()

    @After
    fun closePortal() = portal.close()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper between checks, so coroutines resumed on the main thread go on. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun enter(address: String, code: String) {
        compose.onNode(hasSetTextAction() and hasText("Адрес сервера")).performTextReplacement(address)
        compose.onNode(hasSetTextAction() and hasText("Код поездки")).performTextReplacement(code)
        compose.onNodeWithText("Начать поездку").performClick()
    }

    private fun activate() {
        enter(portal.url, "123456")
        // Activation ends with the heartbeat and the shipments list.
        waitFor { shows("Иванов") }
    }

    @Test
    fun activationRefusesAnEmptyCodeABadAddressAndAnUnknownCode() {
        compose.onNodeWithText("Начать поездку").performClick()
        waitFor { compose.onAllNodesWithText("Введите код поездки").fetchSemanticsNodes().isNotEmpty() }
        enter("ftp://portal", "123456")
        waitFor { shows("Адрес сервера должен начинаться с http:// или https://") }
        enter(portal.url, "654321")
        waitFor { shows("Код поездки не найден") }
        assertTrue(shows("Начать поездку"))
    }

    @Test
    fun activationOpensTheDashboardWithTheTrip() {
        activate()
        assertTrue(shows("Рейс 5"))
        assertTrue("POST /api/mobile/activate" in portal.requests)
    }

    @Test
    fun statusWithReasonReachesThePortal() {
        activate()
        compose.onNode(hasSetTextAction() and hasText("Причина (необязательно)")).performTextReplacement("Пробка")
        compose.onNodeWithText("Стою").performClick()
        waitFor { portal.eventsOf("status").isNotEmpty() }
        val event = portal.eventsOf("status").single()
        assertEquals("stopped", event["status"]?.jsonPrimitive?.content)
        assertEquals("Пробка", event["reason"]?.jsonPrimitive?.content)
        waitFor { shows("Сейчас: Стою") }
    }

    @Test
    fun shipmentsRefreshAndReadyShowsTheHandoffPin() {
        activate()
        val before = portal.requests.count { it == "GET /api/mobile/shipments" }
        compose.onNodeWithText("Обновить отправления").performClick()
        waitFor { portal.requests.count { it == "GET /api/mobile/shipments" } > before && !shows("Загружаем") }
        compose.onNodeWithText("Готово к выдаче").performClick()
        waitFor { shows("PIN выдачи: 4821") }
    }

    @Test
    fun sendNowDeliversWhatWasQueuedWhileTheServerFailed() {
        portal.syncStatus = 503
        activate()
        waitFor { shows("Без подтверждения: 1") }
        portal.syncStatus = 200
        compose.onNodeWithText("Отправить сейчас").performClick()
        waitFor { portal.eventsOf("heartbeat").isNotEmpty() && shows("Без подтверждения: 0") }
    }

    @Test
    fun yandexOnlyWithoutAUsableConfigurationAsksTheServerAndKeepsTheQueue() {
        activate()
        val before = portal.requests.count { it == "GET /api/mobile/fallback-config" }
        compose.onNodeWithText("Только Яндекс").performClick()
        waitFor { shows("Нет настроек Яндекса") }
        assertTrue(portal.requests.count { it == "GET /api/mobile/fallback-config" } > before)
    }

    @Test
    fun finishDeactivatesAndReturnsToActivation() {
        activate()
        compose.onNodeWithText("Завершить поездку и выйти").performClick()
        waitFor { shows("Начать поездку") }
        assertTrue("POST /api/mobile/deactivate" in portal.requests)
    }

    @Test
    fun closeDismissesTheMessageAndSettingsOpensTheSystemScreen() {
        activate()
        waitFor { shows("Закрыть") }
        compose.onNodeWithText("Закрыть").performClick()
        waitFor { !shows("Закрыть") }
        compose.onNodeWithText("Открыть настройки").performClick()
        val action = shadowOf(compose.activity).nextStartedActivity.action
        assertTrue(action in setOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @Test
    fun trackingSwitchStartsTheServiceAndTurnsTrackingOff() {
        activate()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Returning to the app re-reads the permissions.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNode(isToggleable()).performClick()
        waitFor { shadowOf(compose.activity.application).peekNextStartedService() != null }
        val started = shadowOf(compose.activity.application).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, started.component?.className)
        compose.onNode(isToggleable()).performClick()
        waitFor { !(compose.activity.application as GalritroApplication).repository.state.value.trackingEnabled }
    }
}
