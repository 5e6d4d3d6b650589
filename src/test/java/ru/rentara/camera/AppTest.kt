/*
 * Runs the real `MainActivity` under Robolectric and checks login, session end and settings.
 * `ActivityScenario` launches the activity, and an empty compose rule attaches to its content.
 * Each test gets a fresh local server from `TestEnv.server()`, which also points
 * `app.prefs.server` at it and is stopped after the test. Tests type into fields, wait for
 * on-screen text, then assert what landed in prefs: the key stored encrypted, no key after a wrong
 * password, the key cleared once the server forgets it, and slider values saved.
 */
package ru.rentara.camera

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentara.camera.data.SecureStore
import ru.rentara.camera.TestEnv.app

/** Log in, session end and settings, through the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule sets no content itself; it finds the compose hierarchy of the activity that
     * `launch()` starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Initialised once per test, since JUnit makes a new instance for each test method.
     */
    private val server = TestEnv.server()

    @After fun stop() = server.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Fields are found by their label text plus a set-text action; the server field keeps the
     * address prefilled from prefs.
     */
    private fun typeLogin(password: String) {
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(TestEnv.EMAIL)
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /**
     * Polls for up to 10 s until some node shows the text, and fails the test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun loginShowsMainNavigationAndKeepsKeyEncrypted() {
        launch().use {
            typeLogin(TestEnv.PASSWORD)
            waitFor("Стандарты")
            // Reads the raw stored value: it must differ from the plain key yet decrypt back to
            // it.
            val stored = app.getSharedPreferences("", Context.MODE_PRIVATE).getString("key", null)!!
            assertNotEquals(app.prefs.key, stored)
            assertEquals(app.prefs.key, SecureStore.decrypt(stored))
            assertEquals("Анна", app.prefs.userName)
        }
    }

    @Test fun wrongPasswordShowsServerMessage() {
        launch().use {
            typeLogin("nope")
            waitFor("Неверный e-mail или пароль")
            compose.onNodeWithText("Войти").assertExists()
            // A failed login leaves no key stored.
            assertEquals(null, app.prefs.key)
        }
    }

    @Test fun forgottenKeyReturnsToLogin() {
        // A key is stored before launch, so the activity opens past the login form.
        TestEnv.login()
        launch().use {
            waitFor("Стандарты")
            // The camera tab's first calls are done with the key still valid.
            TestEnv.until { app.prefs.liveSessionId != 0 }
            // After the server forgets the key, the request caused by the tap must send the app
            // back to the login form and clear the stored key.
            server.forgetKeys()
            compose.onNodeWithText("Стандарты").performClick()
            waitFor("Вход")
            assertEquals(null, app.prefs.key)
        }
    }

    @Test fun sliderIsKeptInPrefs() {
        TestEnv.login()
        launch().use {
            compose.onNodeWithText("Настройки").performClick()
            // Sliders are the nodes with range info; the first on screen is the interval, the
            // second the JPEG quality.
            val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
            sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
            assertEquals(7, app.prefs.intervalSec)
            assertEquals(90, app.prefs.jpegQuality)
        }
    }
}
