/*
 * Tests the live session through `LiveViewModel` directly, and through `LiveScreen` in a compose
 * rule for taps. `TestEnv.live()` logs in, creates a ready standard, waits for a session and picks
 * the standard, so each test starts with three checks. The tests cover: the session id surviving
 * in prefs and changing on restart, frame analysis sending only changed frames, manual marks
 * reaching the server, and marks made offline being journaled and sent once the server answers
 * again.
 */
package ru.rentara.camera

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.robolectric.annotation.Config
import ru.rentara.camera.ui.LiveScreen
import ru.rentara.camera.ui.TwiTheme
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentara.camera.TestEnv.app
import ru.rentara.camera.TestEnv.until
import ru.rentara.camera.data.JournalEvent
import ru.rentara.camera.live.FeedKind
import ru.rentara.camera.live.LiveViewModel

/** The live session: checklist, restart, auto-analysis, marks by hand and the journal. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule val compose = createComposeRule()
    private val server = TestEnv.server()

    @After fun stop() = server.stop()

    @Test fun sessionHasTheStandardsChecksAndRestartsAnew() {
        val vm = TestEnv.live()
        val first = vm.ui.value.sessionId
        // The session id is mirrored into prefs as soon as it exists.
        assertEquals(first, app.prefs.liveSessionId)
        assertEquals(listOf("Подготовить: мойка", "Выполнить: мойка", "Проверить: мойка"), vm.ui.value.checks.map { it.title })
        // A second view model made afterwards must come up with the same session id read from
        // prefs.
        val resumed = LiveViewModel(app)
        until { resumed.ui.value.sessionId == first }
        // Adds a feed entry first, so the empty feed after restart proves that restart clears it.
        vm.feed(FeedKind.INFO, "старое")
        vm.restart()
        // The new id must be neither 0 nor the old one, and the new session must again have its
        // three checks.
        until { vm.ui.value.sessionId !in setOf(0, first) && vm.ui.value.checks.size == 3 }
        assertTrue(vm.ui.value.feed.isEmpty())
        assertEquals("finished", server.sessions.first { it.id == first }.status)
        assertEquals(vm.ui.value.sessionId, app.prefs.liveSessionId)
    }

    @Test fun tickSendsAChangedFrameAndSkipsAnUnchangedOne() {
        val vm = TestEnv.live()
        val session = server.sessions.last()
        var stripe = 8
        // Frames come from the test: stripe width 8 and stripe width 40 give two different
        // pictures.
        vm.frameProvider = { TestEnv.frame(stripe) }
        runBlocking { vm.analyzeOnce() }
        assertEquals(1, session.frames)
        // Same picture again: the frame count stays at 1, so an unchanged frame is not sent.
        runBlocking { vm.analyzeOnce() }
        assertEquals(1, session.frames)
        stripe = 40
        runBlocking { vm.analyzeOnce() }
        assertEquals(2, session.frames)
        // Two sharp frames of the first step mark it done by video.
        assertEquals("done", session.checks[0].status)
        assertTrue(vm.ui.value.checks[0].done)
        assertTrue(vm.ui.value.feed.any { it.kind == FeedKind.CHECK && "Подготовить: мойка" in it.text })
        assertEquals("Сейчас: Выполнить: мойка", vm.ui.value.now)
    }

    /**
     * Sets the screen to 411 by 891 dp for this test.
     */
    @Test @Config(qualifiers = "w411dp-h891dp") fun tapOnAStepMarksItOnTheServer() {
        val vm = TestEnv.live()
        compose.setContent { TwiTheme { LiveScreen(vm) } }
        compose.onNodeWithText("Выполнить: мойка").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("отмечено вручную").fetchSemanticsNodes().isNotEmpty() }
        val check = server.sessions.last().checks[1]
        assertEquals("done" to "manual", check.status to check.by)
    }

    @Test fun markWhileOfflineIsJournaledAndSentLater() {
        val vm = TestEnv.live()
        val url = app.prefs.server
        // Port 1 on loopback does not answer, so the mark cannot be sent; the view model must
        // report offline and hold one journaled event.
        app.prefs.server = "http://127.0.0.1:1"
        vm.toggleCheck(vm.ui.value.checks[0])
        until { !vm.ui.value.online && vm.ui.value.pendingJournal == 1 }
        // Events of a session the server no longer has are dropped.
        runBlocking { app.journal.add(999_999, JournalEvent("lost", "mark")) }
        // With the address restored, the next toggle brings the view model back online and empties
        // the journal. The server then holds exactly one event, the journaled mark, while the
        // first check is still not done there.
        app.prefs.server = url
        vm.toggleCheck(vm.ui.value.checks[1])
        until { vm.ui.value.online && vm.ui.value.pendingJournal == 0 }
        val session = server.sessions.last()
        assertEquals(1, session.events.size)
        assertTrue("\"mark\"" in session.events.single().toString())
        assertFalse(session.checks[0].status == "done")
    }
}
