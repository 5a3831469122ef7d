// Starts the stand-in for the tenant's server (not the real one) and opens MainActivity under
// Robolectric against it, as a driver opens the app, then prints what the screen shows.
// Arguments `email password` sign in with a seeded account first.
package live.agentjack.noqueueeats.driver.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.system.exitProcess
import live.agentjack.noqueueeats.driver.MainActivity
import mockwebserver3.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

fun main(args: Array<String>) {
    args.getOrNull(0)?.let { System.setProperty("appstart.email", it) }
    args.getOrNull(1)?.let { System.setProperty("appstart.password", it) }
    val server = MockWebServer().apply {
        dispatcher = TenantServer()
        startLocal()
    }
    val result = try {
        JUnitCore.runClasses(AppStart::class.java)
    } finally {
        server.close()
    }
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun open() {
        settle()
        System.getProperty("appstart.email")?.let { email ->
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(email)
            fields[1].performTextInput(System.getProperty("appstart.password").orEmpty())
            rule.onAllNodes(hasText("Sign in") and hasClickAction()).onLast().performClick()
            settle()
        }
        println("---- screen ----\n${screen()}\n----------------")
    }

    /** Waits until the screen has stayed the same for a second (network calls run on their own threads). */
    private fun settle() {
        var last = ""
        var same = 0
        repeat(60) {
            rule.waitForIdle()
            Thread.sleep(250)
            val now = screen()
            same = if (now == last) same + 1 else 0
            last = now
            if (same == 4) return
        }
    }

    private fun screen() = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).joinToString("\n")

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf(String::isNotEmpty)) +
            node.children.flatMap(::texts)
}
