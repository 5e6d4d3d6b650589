/*
 * UI tests of `StandardsScreen` and `StandardScreen`, hosted in a compose rule and run against the
 * local `StandardsServer`. Standards are uploaded through `TestEnv.standard` and
 * `TestEnv.readyStandard`, which go through the app's own Api. Jobs take 4 s here, so the
 * processing state stays visible long enough to check. `waitFor` polls for up to 15 s for any node
 * whose text contains the given substring.
 */
package ru.rentara.camera

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentara.camera.ui.StandardScreen
import ru.rentara.camera.ui.StandardsScreen
import ru.rentara.camera.ui.TwiTheme
import stubs.server.StandardsServer

/** The standards list and the standard screen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StandardsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * 4000 ms jobs keep a fresh standard in processing, so "обрабатывается" and "создаётся
     * стандарт" can be seen before the content arrives.
     */
    private val server = TestEnv.server(jobMs = 4000)

    @After fun stop() = server.stop()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun listShowsStandardsWithTheirLabelsAndOpensOne() {
        TestEnv.login()
        val ready = TestEnv.readyStandard("Замена фильтра").id
        // This standard is not awaited, so it is still processing when the list loads.
        TestEnv.standard("Сборка узла", "узел.mp4" to ByteArray(10))
        var opened = 0
        // The open callback only records the id it is given, so the test can check which standard
        // a tap opens.
        compose.setContent { TwiTheme { StandardsScreen(open = { opened = it }) } }
        waitFor("Сборка узла")
        compose.onNodeWithText("обрабатывается").assertExists()
        compose.onNodeWithText("готов").assertExists()
        compose.onNodeWithText("Замена фильтра").performClick()
        assertEquals(ready, opened)
    }

    @Test fun standardTurnsFromProcessingToItsContent() {
        TestEnv.login()
        val id = TestEnv.standard("Покраска", "покраска.mp4" to ByteArray(2048))
        var root: View? = null
        // Captures the Android view hosting the composition, so the player view inside it can be
        // found later.
        compose.setContent { root = LocalView.current; TwiTheme { StandardScreen(id) {} } }
        waitFor("создаётся стандарт")
        // The video's address changes between two polls: the view plays the new one.
        server.standards.single().sources[0] = StandardsServer.Source("покраска-2.mp4", ByteArray(2048))
        waitFor("ЖИС")
        // Checks that the player now plays the replaced source, not the first one.
        val view = root!!.findPlayerView()!!
        assertEquals("покраска-2.mp4", view.player!!.currentMediaItem!!.localConfiguration!!.uri.lastPathSegment)
        compose.onNodeWithText("ЖИС").performClick()
        // The step list is scrolled until a step containing "Выполнить: покраска" is composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Выполнить: покраска", substring = true))
    }

    /**
     * Depth-first search of the view tree that returns the first `PlayerView` found, or null.
     */
    private fun View.findPlayerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findPlayerView() } }

    @Test fun answersReachTheServerAndItsReplyShows() {
        TestEnv.login()
        val full = TestEnv.readyStandard("Сварка шва")
        compose.setContent { TwiTheme { StandardScreen(full.id) {} } }
        waitFor("Какой инструмент")
        // Types into the first answer field only, so exactly one answer is sent.
        compose.onAllNodes(hasSetTextAction() and hasText("Ваш ответ")).onFirst().performTextInput("ключ на 10")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Отправить ответы"))
        compose.onNodeWithText("Отправить ответы").performClick()
        waitFor("Учтено ответов: 1")
        // The server must hold that single answer, and the screen must echo it back as the user's
        // reply.
        assertEquals("ключ на 10", server.standards.single().answers.values.single())
        compose.onNodeWithText("Вы: ключ на 10").assertExists()
    }

    @Test fun retryRestartsAFailedJob() {
        TestEnv.login()
        // The first generation job for this standard fails, and the screen shows "Не удалось
        // разобрать".
        val id = TestEnv.standard("fail: резка", "резка.mp4" to ByteArray(100))
        compose.setContent { TwiTheme { StandardScreen(id) {} } }
        waitFor("Не удалось разобрать")
        compose.onNodeWithText("Повторить").performClick()
        waitFor("ЖИС")
        // "Повторить" must start a second attempt of the same job, not a new standard.
        assertTrue(server.standards.single().job!!.attempt == 2)
    }
}
