// The device's part of a start, for Robolectric as the app's host here (not a test): it registers
// the key-store stand-in, initialises WorkManager as androidx.startup does on a phone, starts the
// standards server stand-in on 127.0.0.1 and points Prefs.server at it, then launches MainActivity
// and prints the texts of the screen that shows.
package stubs.device

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentara.camera.MainActivity
import ru.rentara.camera.TwiApp
import stubs.server.StandardsServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStore.register()
        val app = ApplicationProvider.getApplicationContext<TwiApp>()
        WorkManager.initialize(app, Configuration.Builder().build())
        val server = StandardsServer(mapOf("demo@example.com" to ("demo" to "Демо"))).start()
        app.prefs.server = server.url
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = SemanticsMatcher("has text") {
                it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.EditableText) != null
            }
            println("--- screen ---")
            for (node in compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()) {
                val shown = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }.orEmpty() +
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty()).joinToString(" ")
                println(shown)
            }
        }
        server.stop()
    }
}
