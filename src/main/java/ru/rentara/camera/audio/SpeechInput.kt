package ru.rentara.camera.audio

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Распознавание русской речи.
 *
 * Если телефон умеет распознавать речь на самом устройстве, используется этот
 * режим; иначе включается системный распознаватель.
 */
class SpeechInput(private val context: Context) {

    /**
     * Each callback receives full text: onPartial and onFinal get all finished pieces joined with
     * the current partial from text(), and onError gets a message ready to show.
     */
    interface Listener {
        fun onPartial(text: String)
        fun onFinal(text: String)
        fun onError(message: String)
    }

    /**
     * Read at every event, so replacing it mid-session redirects later callbacks; while it is
     * null, results and errors are dropped.
     */
    var listener: Listener? = null

    /** Есть ли на телефоне хоть какой-то распознаватель речи. */
    val available: Boolean
        get() = SpeechRecognizer.isRecognitionAvailable(context) || onDeviceAvailable()

    /** Распознавание на самом устройстве (Android 13 и новее). */
    private fun onDeviceAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

    /** Описание текущего режима распознавания. */
    val mode: String
        get() = when {
            onDeviceAvailable() -> "на телефоне (без интернета, если есть русский пакет)"
            SpeechRecognizer.isRecognitionAvailable(context) ->
                "системный распознаватель телефона"
            else -> "недоступно на этом телефоне"
        }

    /**
     * Only the recognizer stored here counts as live; the callbacks compare their own instance
     * against it with !== so events from a destroyed or replaced recognizer are ignored.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set in start() and cleared on a language error, so later restarts in the same session stay
     * on the system recognizer.
     */
    private var onDevice = false
    private var holding = false       // после результата слушать дальше
    /**
     * True from start() until finish(), cancel() or a giving-up error path; finish() and restart()
     * check it, so nothing is delivered or restarted after the session ends.
     */
    private var active = false
    /**
     * pieces holds each completed phrase from onResults; partial holds only the latest unfinished
     * hypothesis, replaced rather than appended on every partial result.
     */
    private val pieces = mutableListOf<String>()
    private var partial = ""
    /**
     * Counts consecutive errors that arrive within 700 ms of the latest begin(); a nonblank
     * partial result resets it.
     */
    private var fastFails = 0
    private var startedAt = 0L

    /**
     * @param hold true — после паузы слушать дальше, пока не вызван release();
     * false — закончить на первой паузе.
     */
    fun start(hold: Boolean = true) {
        // Destroying first means calling start() mid-session discards the old recognizer, and its
        // pending callbacks fail the identity check.
        destroy()
        active = true
        holding = hold
        pieces.clear()
        partial = ""
        fastFails = 0
        // Re-evaluated each session, so a fallback made in the previous session does not carry
        // over.
        onDevice = onDeviceAvailable()
        begin()
    }

    /** Кнопку отпустили — распознавание добирает хвост и отвечает. */
    fun release() {
        if (!active) return
        holding = false
        val r = recognizer
        // With no recognizer the collected text is delivered at once; otherwise stopListening lets
        // the recognizer send its last onResults, which calls finish() because holding is now
        // false.
        if (r == null) finish() else r.stopListening()
    }

    /** Превратить удержание в диктование по тапу: дальше говорить необязательно. */
    fun releaseAsTap() {
        // Unlike release(), listening is not stopped: the current phrase runs until the recognizer
        // ends it, and then finish() runs instead of restart().
        holding = false
    }

    /** Жест отменили — распознавание выключается без ответа. */
    fun cancel() {
        // Clearing active first turns finish() and restart() into no-ops, so the listener is never
        // called for this session.
        active = false
        holding = false
        destroy()
    }

    private fun destroy() {
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Example: pieces ["открой", "камеру"] and partial "сним" give "открой камеру сним"; blank
     * entries are skipped, so no double spaces appear.
     */
    private fun text(): String =
        (pieces + partial).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * The guard means the listener gets at most one onFinal or onError per session.
     */
    private fun finish() {
        if (!active) return
        active = false
        destroy()
        val words = text()
        // Nothing heard becomes an error message rather than an empty onFinal.
        if (words.isNotBlank()) listener?.onFinal(words)
        else listener?.onError("Не расслышал, повторите")
    }

    private fun begin() {
        // createOnDeviceSpeechRecognizer exists only from API 33, so the version is checked here
        // as well as inside onDeviceAvailable().
        val r =
            if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }
        recognizer = r
        // Taken per recognizer, so the 700 ms fast-fail window is measured from each restart, not
        // from start().
        startedAt = SystemClock.elapsedRealtime()

        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onBeginningOfSpeech() {}

            override fun onPartialResults(partialResults: Bundle?) {
                if (recognizer !== r) return // события уже заменённого распознавателя
                val words = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                if (words.isNotBlank()) {
                    partial = words
                    fastFails = 0
                    listener?.onPartial(text())
                }
            }

            override fun onResults(results: Bundle?) {
                if (recognizer !== r) return
                val words = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                // A blank final result adds nothing but still clears partial, so an old hypothesis
                // is not counted again after the restart.
                if (words.isNotBlank()) pieces.add(words)
                partial = ""
                // Пока кнопка держится, пауза не конец фразы: слушаем дальше.
                if (holding) restart() else finish()
            }

            override fun onError(error: Int) {
                if (recognizer !== r) return
                Log.w(
                    TAG,
                    "recognizer error $error (onDevice=$onDevice, holding=$holding)",
                )
                // Распознавание на устройстве не поддерживает язык — переходим
                // на системный распознаватель.
                if (onDevice && error in LANGUAGE_ERRORS) {
                    // This fallback does not touch fastFails and can happen once per session,
                    // since onDevice then stays false.
                    onDevice = false
                    restart()
                    return
                }
                // Отказ почти сразу после запуска считаем быстрым; после трёх
                // быстрых отказов подряд сдаёмся и сообщаем об ошибке.
                fastFails =
                    if (SystemClock.elapsedRealtime() - startedAt < 700) fastFails + 1 else 0
                // Example: three errors, each within 700 ms of its own begin(), raise the count 1,
                // 2, 3 and end the session; a single slower error resets it to 0.
                if (fastFails >= 3) {
                    active = false
                    holding = false
                    destroy()
                    listener?.onError(errorText(error))
                    return
                }
                // Тихие ошибки: при удержании слушаем дальше, иначе отдаём то,
                // что уже распознано.
                when {
                    // A quiet error while held starts a fresh recognizer and keeps the pieces
                    // collected so far.
                    holding && error in QUIET_ERRORS -> restart()
                    // When not held, even a non-quiet error delivers the text already heard; only
                    // an error with nothing recognized reaches the else branch.
                    !holding && (error in QUIET_ERRORS || text().isNotBlank()) -> finish()
                    else -> {
                        active = false
                        holding = false
                        destroy()
                        listener?.onError(errorText(error))
                    }
                }
            }
        })

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            // Язык распознавания всегда русский.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            // Without partial results only onResults would arrive, and onPartial would never be
            // called.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Only the top hypothesis is requested; the callbacks read just the first entry.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra("calling_package", context.packageName)
            // Тишина в 2.5 с считается концом фразы.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
            putExtra(
                RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
                2500L,
            )
        }
        // Listening starts only after the listener is attached, so early events reach it.
        r.startListening(intent)
    }

    private fun restart() {
        destroy()
        // If active was cleared meanwhile, this only tears the recognizer down.
        if (active) begin()
    }

    /**
     * Network, language, audio, busy and permission codes get specific Russian messages; any other
     * code is shown with its number.
     */
    private fun errorText(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER -> "Распознаванию нужен интернет или русский офлайн-пакет"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            "Русский язык распознавания не установлен на телефоне"
        SpeechRecognizer.ERROR_AUDIO -> "Микрофон занят (например, идёт запись видео)"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Распознаватель занят, попробуйте ещё раз"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            "Нет доступа к микрофону: разрешите его приложению в настройках"
        else -> "Ошибка распознавания ($error)"
    }

    companion object {
        private const val TAG = "SpeechInput"

        /** Ошибки языка, после которых переходим на системный распознаватель. */
        private val LANGUAGE_ERRORS = setOf(
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
        )

        /** Ошибки тишины и клиента, которые не показываются как ошибка. */
        private val QUIET_ERRORS = setOf(
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_CLIENT,
        )
    }
}
