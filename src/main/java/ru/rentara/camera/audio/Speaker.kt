package ru.rentara.camera.audio

import android.content.Context
import android.media.AudioAttributes
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale
import java.util.UUID

/**
 * Озвучивает реплику бота, событие и подсказку — через нативный Android TTS.
 *
 *  - [Kind.REPLY] — ответ бота; перебивает любую реплику.
 *  - [Kind.EVENT] — событие; не звучит поверх ответа бота или другого события.
 *  - [Kind.HINT] — подсказка; ТОЛЬКО в полной тишине, с рейт-лимитом.
 *
 * Если аудио идёт через [AudioRouter.useMediaStream], атрибуты потока — USAGE_ASSISTANT,
 * иначе — USAGE_VOICE_COMMUNICATION.
 */
class Speaker(context: Context, private val router: AudioRouter) {

    /** Источник и приоритет фразы. */
    enum class Kind { REPLY, EVENT, HINT }

    private lateinit var tts: TextToSpeech

    init {
        // The init callback arrives asynchronously. Until it reports SUCCESS, say() returns false
        // and stop() does nothing.
        tts = TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts.language = Locale("ru", "RU")
                // Следим за концом реплики — чтобы «тишина» для EVENT/HINT наступала корректно.
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String) { _speaking.value = true }
                    override fun onDone(id: String) = ended(id)
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String) = ended(id)
                    override fun onStop(id: String, interrupted: Boolean) = ended(id)
                })
            }
        }
    }

    private var ready = false
    private val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking
    /** id текущей реплики (любого канала) + её канал; null = тишина. */
    @Volatile private var currentId: String? = null
    @Volatile private var currentKind: Kind? = null
    /** Момент конца последней реплики — для рейт-лимита подсказки. */
    @Volatile private var lastEndedAt = 0L
    /** Момент последней подсказки. */
    private var lastHintAt = 0L

    private fun ended(id: String) {
        // Callbacks for an utterance that was already replaced are ignored. Otherwise its onStop
        // from the QUEUE_FLUSH in say() would clear the state of the new utterance.
        if (id != currentId) return
        currentId = null
        currentKind = null
        lastEndedAt = SystemClock.elapsedRealtime()
        _speaking.value = false
    }

    /** Сказать [text] с приоритетом [kind]. Возвращает false если фраза не прошла гейт (тишина/рейт). */
    fun say(text: String, kind: Kind): Boolean {
        if (!ready || text.isBlank()) return false
        val now = SystemClock.elapsedRealtime()
        when (kind) {
            // Ответ бота перебивает любую реплику.
            Kind.REPLY -> Unit
            // Событие — не перебивает ответ бота и другое событие.
            Kind.EVENT -> {
                if (currentKind == Kind.REPLY || currentKind == Kind.EVENT) return false
            }
            // Подсказка — только в полной тишине и с рейт-лимитом.
            Kind.HINT -> {
                if (currentKind != null) return false
                // For example, if the last utterance ended at 10 000 ms, a hint passes from 14 000
                // ms on. It also needs at least 15 000 ms since the previous hint.
                if (now - lastEndedAt < QUIET_BEFORE_HINT_MS || now - lastHintAt < HINT_GAP_MS) return false
                // The timestamp is taken when the hint passes the gate, before it is spoken.
                lastHintAt = now
            }
        }
        // Через MEDIA-стрим — USAGE_ASSISTANT, иначе — канал голосовой связи.
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(if (router.useMediaStream) AudioAttributes.USAGE_ASSISTANT else AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        val id = UUID.randomUUID().toString()
        // The id is set before speak(), so the callbacks for this utterance match currentId.
        currentId = id
        currentKind = kind
        _speaking.value = true
        // QUEUE_FLUSH drops whatever is playing. A REPLY interrupts anything, and an EVENT can cut
        // off a HINT.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        return true
    }

    /** Прервать текущую реплику. */
    fun stop() {
        if (!ready) return
        tts.stop()  // гасим состояние вручную
        // If the engine's own onStop arrives afterwards, ended() ignores it because currentId is
        // already null.
        currentId?.let { ended(it) }
    }

    /** Идёт ли сейчас реплика бота (подсказки не звучат, пока она идёт). */
    val answering: Boolean
        get() = currentKind == Kind.REPLY

    fun shutdown() = tts.shutdown()

    companion object {
        /** Минимум тишины с конца последней реплики перед подсказкой. */
        private const val QUIET_BEFORE_HINT_MS = 4000L
        /** Минимальный интервал между подсказками. */
        private const val HINT_GAP_MS = 15000L
    }
}
