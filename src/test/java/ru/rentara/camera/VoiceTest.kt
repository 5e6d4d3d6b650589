/*
 * Robolectric tests of the live screen's voice path against a local test server: a recognized
 * phrase goes to the server with a camera frame, the reply lands in the feed and is spoken, a
 * recognizer error shows its message, and a wired headset switches the audio output and back. Each
 * test builds its view model through TestEnv, drives the shadow speech recognizer, text-to-speech
 * engine and audio manager by hand, and waits on the view model's ui state for results that arrive
 * later. The recognizer service is registered before every test, and the server is stopped after
 * it.
 */
package ru.rentara.camera

import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import ru.rentara.camera.TestEnv.app
import ru.rentara.camera.TestEnv.until
import ru.rentara.camera.live.FeedKind
import ru.rentara.camera.media.AudioOut

/** Voice questions, spoken replies and the audio output of the live screen. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server, which stop()
     * shuts down afterwards.
     */
    private val server = TestEnv.server()

    @After fun stop() = server.stop()

    /** The phone's speech recognition service, as a device has one. */
    @Before fun registerRecognizer() {
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Android finds a recognizer by querying services for the RecognitionService interface
        // action; without this entry, SpeechRecognizer.isRecognitionAvailable is false under
        // Robolectric.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * This only works once the view model has created a recognizer, so the tests call it after
     * startListening.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test fun phraseGoesToTheServerWithAFrameAndTheReplyIsSpoken() {
        val vm = TestEnv.live()
        assertTrue(vm.ui.value.speechAvailable)
        // The device's speech engine reports that it is ready.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        vm.frameProvider = { TestEnv.frame(8) }
        vm.startListening()
        vm.tapListening()
        recognizer().triggerOnPartialResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("проверить"))
        })
        assertEquals("проверить", vm.ui.value.partial)
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("проверить мойку"))
        })
        until { vm.ui.value.feed.any { it.kind == FeedKind.AI } }
        val reply = vm.ui.value.feed.first { it.kind == FeedKind.AI }.text
        // The server marks each check whose title shares a word longer than two letters with the
        // phrase: "проверить" matches "Проверить: мойка", but "мойку" is not equal to "мойка", so
        // only that one check is named; 320×240 is the size of the image that frameProvider gave.
        assertEquals("Отметил: Проверить: мойка. Кадр 320×240.", reply)
        assertEquals("проверить мойку", vm.ui.value.feed.first { it.kind == FeedKind.USER }.text)
        assertTrue(vm.ui.value.checks[2].done)
        assertEquals("voice", server.sessions.last().checks[2].by)
        assertEquals(reply, shadowOf(tts).lastSpokenText)
    }

    @Test fun recognizerErrorShowsItsText() {
        val vm = TestEnv.live(withStandard = false)
        vm.startListening()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        until { !vm.ui.value.listening }
        assertEquals("Микрофон занят (например, идёт запись видео)", vm.ui.value.speechError)
    }

    @Test fun headsetThatAppearsIsChosenAndSpeakerComesBack() {
        val vm = TestEnv.live(withStandard = false)
        vm.active = true
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        audio.addAvailableCommunicationDevice(headset, false)
        audio.addOutputDevice(headset, true)
        // The routing changes arrive later, so the test polls until both the availability flag and
        // the chosen output have switched.
        until { vm.ui.value.headsetAvailable && vm.ui.value.audioOut == AudioOut.HEADSET }
        // headsetName is compared with the device's product name, or with an empty string where
        // the device has none.
        assertEquals(headset.productName?.toString().orEmpty(), vm.ui.value.headsetName)
        audio.removeAvailableCommunicationDevice(headset, false)
        audio.removeOutputDevice(headset, true)
        until { !vm.ui.value.headsetAvailable && vm.ui.value.audioOut == AudioOut.SPEAKER }
    }
}
