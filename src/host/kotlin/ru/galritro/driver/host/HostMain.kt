package ru.galritro.driver.host

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.galritro.driver.MainActivity
import kotlin.system.exitProcess

/**
 * Start command: launches MainActivity under Robolectric, the app's host here, and prints what the
 * screen shows. Arguments: server address, then an optional trip code and an optional status to send.
 */
object HostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("host.server", args.getOrElse(0) { "" })
        System.setProperty("host.code", args.getOrElse(1) { "" })
        System.setProperty("host.status", args.getOrElse(2) { "" })
        val result = JUnitCore().run(HostRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp") // a tall screen, so that the whole dashboard list is composed and printed
class HostRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        show("Запуск")
        val server = System.getProperty("host.server").orEmpty()
        val code = System.getProperty("host.code").orEmpty()
        if (server.isNotEmpty()) compose.onNode(hasSetTextAction() and hasText("Адрес сервера")).performTextReplacement(server)
        if (code.isEmpty()) return
        compose.onNode(hasSetTextAction() and hasText("Код поездки")).performTextReplacement(code)
        compose.onNodeWithText("Начать поездку").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Подключаемся").fetchSemanticsNodes().isEmpty() }
        Thread.sleep(1_500) // the calls that follow activation (heartbeat, shipments)
        show("После активации")
        val status = System.getProperty("host.status").orEmpty()
        if (status.isEmpty() || compose.onAllNodesWithText(status).fetchSemanticsNodes().isEmpty()) return
        compose.onNode(hasText(status) and hasClickAction()).performClick()
        Thread.sleep(1_500)
        compose.waitForIdle()
        show("После статуса «$status»")
    }

    private fun show(title: String) {
        compose.waitForIdle()
        println("=== $title ===")
        compose.onNode(isRoot()).fetchSemanticsNode().let { print(it, 0) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val texts = (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[поле: $it]") } ?: emptyList()) +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        val button = config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null
        if (texts.isNotEmpty()) println("  ".repeat(depth) + (if (button) "[кнопка] " else "") + texts.joinToString(" "))
        node.children.forEach { print(it, if (texts.isNotEmpty()) depth + 1 else depth) }
    }
}
