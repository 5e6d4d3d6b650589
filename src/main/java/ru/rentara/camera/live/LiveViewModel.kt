package ru.rentara.camera.live

import android.app.Application
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rentara.camera.TwiApp
import ru.rentara.camera.audio.AudioRouter
import ru.rentara.camera.audio.Speaker
import ru.rentara.camera.audio.SpeechInput
import ru.rentara.camera.data.AnalyzeReq
import ru.rentara.camera.data.ApiException
import ru.rentara.camera.data.Check
import ru.rentara.camera.data.JournalEvent
import ru.rentara.camera.data.LiveState
import ru.rentara.camera.data.MarkReq
import ru.rentara.camera.data.StandardItem
import ru.rentara.camera.data.VoiceReq
import ru.rentara.camera.media.AudioOut
import ru.rentara.camera.media.Recordings
import ru.rentara.camera.media.TabletLink
import ru.rentara.camera.media.VideoSource

/**
 * Живой режим: сессия на сервере, кадры на анализ, голосовые вопросы, чек-лист, запись и планшет.
 */
class LiveViewModel(app: Application) : AndroidViewModel(app) {
    private val twi = app as TwiApp
    val prefs = twi.prefs
    private val api = twi.api
    private val journal = twi.journal

    internal val _ui = MutableStateFlow(LiveUi())
    val ui: StateFlow<LiveUi> = _ui

    val router = AudioRouter(app)
    private val speaker = Speaker(app, router)
    private val speech = SpeechInput(app)
    val tablet = TabletLink(app, prefs.tabletToken)

    /** Кадр камеры телефона; ставит экран, снимает CameraPreviewDisposer. */
    var frameProvider: (() -> Bitmap?)? = null
    /** Запись камеры телефона; ставит экран при привязке камеры. */
    var videoCapture: VideoCapture<Recorder>? = null
    private var phoneRecording: Recording? = null

    var lastSig: IntArray? = null
    var lastSentAt = 0L
    private var startedAt = SystemClock.elapsedRealtime()
    private var nextFeedId = 0L
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Экран на виду: звук маршрутизируется, авто-анализ идёт. */
    var active = false
        set(v) {
            if (field == v) return
            field = v
            if (v) router.start() else router.stop()
        }

    val speechMode: String get() = speech.mode

    init {
        viewModelScope.launch { tablet.state.collect(TabletCollector(this@LiveViewModel)) }
        // Dispatched, not immediate: the router sets its output after it announces the headset.
        viewModelScope.launch(Dispatchers.Main) { router.headsetAvailable.collect(RouteCollector(this@LiveViewModel)) }
        viewModelScope.launch { router.headsetName.collect(HeadsetNameCollector(this@LiveViewModel)) }
        viewModelScope.launch { speaker.speaking.collect(SpeakingCollector(this@LiveViewModel)) }
        tablet.onRecording = { file -> viewModelScope.launch { recorded(file) } }
        speech.listener = object : SpeechInput.Listener {
            override fun onPartial(text: String) = _ui.update { it.copy(partial = text) }
            override fun onFinal(text: String) {
                _ui.update { it.copy(listening = false, partial = "") }
                viewModelScope.launch { sendVoice(text) }
            }
            override fun onError(message: String) =
                _ui.update { it.copy(listening = false, partial = "", speechError = message) }
        }
        _ui.update { it.copy(speechAvailable = speech.available) }
        viewModelScope.launch { openSession() }
        viewModelScope.launch {
            while (true) {
                delay(prefs.intervalSec * 1000L)
                if (active && _ui.value.analysisOn) analyzeOnce()
            }
        }
    }

    /** Время от начала записи (или сессии), мс. */
    fun tMs(): Long = SystemClock.elapsedRealtime() -
        (_ui.value.recordStartedAt.takeIf { _ui.value.recording } ?: startedAt)

    fun feed(kind: FeedKind, text: String) {
        val item = FeedItem(nextFeedId++, kind, text, clock.format(Date()))
        _ui.update { it.copy(feed = it.feed + item) }
    }

    fun grabFrame(): Bitmap? =
        if (_ui.value.source == VideoSource.TABLET) tablet.grabFrame() else frameProvider?.invoke()

    // ---- сессия ----

    private suspend fun openSession() {
        val standards = runCatching { api.standards().standards }.getOrElse { emptyList() }
        _ui.update { it.copy(standards = standards, pendingJournal = journal.pending()) }
        val saved = prefs.liveSessionId
        val state = if (saved != 0) {
            runCatching { api.liveShow(saved) }.getOrNull()?.takeIf { it.status == "active" }
        } else null
        if (state != null) apply(state) else startSession(null)
    }

    private suspend fun startSession(standard: StandardItem?) {
        online { api.liveCreate(standard?.id) }?.let {
            prefs.liveSessionId = it.id
            startedAt = SystemClock.elapsedRealtime()
            apply(it)
        }
    }

    private fun apply(state: LiveState) = _ui.update { u ->
        u.copy(
            sessionId = state.id,
            standard = u.standards.firstOrNull { it.id == state.standardId },
            checks = state.checks,
            currentStep = state.currentStep,
            now = state.now,
            context = state.context,
        )
    }

    /** Выбрать стандарт (null — свободный режим): новая сессия под него. */
    fun pick(standard: StandardItem?) {
        viewModelScope.launch {
            _ui.update { it.copy(standard = standard, checks = emptyList(), currentStep = null) }
            startSession(standard)
        }
    }

    /** «Начать заново»: завершить сессию, очистить разговор и отметки, начать новую. */
    fun restart() {
        viewModelScope.launch {
            val id = _ui.value.sessionId
            if (id != 0) runCatching { api.finish(id) }
            _ui.update {
                it.copy(feed = emptyList(), checks = emptyList(), currentStep = null, now = "", hint = "", context = "")
            }
            val standard = _ui.value.standard
            startSession(standard)
        }
    }

    // ---- авто-анализ ----

    fun setAnalysis(on: Boolean) = _ui.update { it.copy(analysisOn = on) }

    fun setSpeak(on: Boolean) {
        _ui.update { it.copy(speakOn = on) }
        if (!on) speaker.stop()
    }

    /** Один такт: кадр → (если сцена изменилась) анализ на сервере. */
    internal suspend fun analyzeOnce() {
        val s = _ui.value
        if (s.sessionId == 0 || s.analyzing) return
        val bmp = AnalysisBitmapBlock(this)() ?: return
        val waiting = s.checks.any { it.waitingConfirm }
        val (frame, sig) = withContext(Dispatchers.Default) { AnalysisFrameBlock(bmp, this@LiveViewModel, waiting)() }
        lastSig = sig
        if (frame == null) return
        lastSentAt = SystemClock.elapsedRealtime()
        _ui.update { it.copy(analyzing = true) }
        val eventId = UUID.randomUUID().toString()
        val res = online(JournalEvent(eventId, "analyze", null, frame.tMs, s.currentStep,
            buildJsonObject { put("sharp", frame.sharp) })) {
            api.analyze(s.sessionId, AnalyzeReq(eventId, null, listOf(frame)))
        }
        _ui.update { it.copy(analyzing = false) }
        if (res == null) return
        val marked = res.marked.mapNotNull { id -> res.checks.firstOrNull { it.id == id } }
        _ui.update {
            it.copy(
                now = res.now, hint = res.hint, context = res.context,
                checks = res.checks.ifEmpty { it.checks }, currentStep = res.currentStep,
            )
        }
        if (res.hint.isNotBlank() && res.hint != s.hint) {
            feed(FeedKind.HINT, res.hint)
            if (_ui.value.speakOn) speaker.say(res.hint, Speaker.Kind.HINT)
        }
        for (c in marked) {
            feed(FeedKind.CHECK, "Выполнено: ${c.title}")
            if (_ui.value.speakOn) speaker.say("Выполнено: ${c.title}", Speaker.Kind.EVENT)
        }
    }

    // ---- чек-лист ----

    fun toggleCheck(check: Check) {
        val s = _ui.value
        if (s.sessionId == 0) return
        viewModelScope.launch {
            val eventId = UUID.randomUUID().toString()
            val t = tMs()
            val done = !check.done
            online(JournalEvent(eventId, "mark", null, t, check.id, buildJsonObject { put("done", done) })) {
                api.mark(s.sessionId, MarkReq(eventId, null, check.id, done, t))
            }?.let { res -> _ui.update { it.copy(checks = res.checks, currentStep = res.currentStep) } }
        }
    }

    /**
     * Вызов сервера. Нет связи — событие (если есть) уходит в журнал, online = false; ответ —
     * online = true и журнал досылается. Отказ сервера показывается в ленте.
     */
    private suspend fun <T> online(event: JournalEvent? = null, call: suspend () -> T): T? {
        val session = _ui.value.sessionId
        return try {
            call().also {
                if (_ui.value.pendingJournal > 0) journal.sync()
                val pending = journal.pending()
                _ui.update { it.copy(online = true, pendingJournal = pending) }
            }
        } catch (e: IOException) {
            if (event != null && session != 0) journal.add(session, event)
            val pending = journal.pending()
            _ui.update { it.copy(online = false, pendingJournal = pending) }
            null
        } catch (e: ApiException) {
            feed(FeedKind.ERROR, e.message ?: "Ошибка ${e.code}")
            null
        }
    }

    // ---- голос ----

    fun startListening() {
        _ui.update { it.copy(listening = true, partial = "", speechError = null) }
        speech.start(hold = true)
    }

    fun tapListening() = speech.releaseAsTap()

    fun stopListening() {
        speech.release()
        _ui.update { it.copy(listening = false) }
    }

    private suspend fun sendVoice(text: String) {
        feed(FeedKind.USER, text)
        _ui.update { it.copy(thinking = true) }
        val jpeg = SendVoiceBitmapBlock(this)()?.let { withContext(Dispatchers.Default) { SendVoiceJpegBlock(it, this@LiveViewModel)() } }
        val s = _ui.value
        try {
            val res = api.voice(s.sessionId, VoiceReq(UUID.randomUUID().toString(), null, text, tMs(), jpeg))
            feed(FeedKind.AI, res.reply)
            speaker.say(res.reply, Speaker.Kind.REPLY)
            _ui.update {
                it.copy(checks = res.checks.ifEmpty { it.checks }, currentStep = res.currentStep ?: it.currentStep)
            }
            for (m in res.marked.filter { it.done }) {
                res.checks.firstOrNull { it.id == m.id }?.let { feed(FeedKind.CHECK, "Выполнено: ${it.title}") }
            }
        } catch (e: Exception) {
            feed(FeedKind.ERROR, e.message ?: "Нет ответа")
        } finally {
            _ui.update { it.copy(thinking = false) }
        }
    }

    // ---- звук ----

    fun selectAudio(out: AudioOut) {
        router.select(out)
        _ui.update { it.copy(audioOut = router.current) }
    }

    // ---- источник и запись ----

    fun selectSource(source: VideoSource) {
        if (!source.available || _ui.value.recording) return
        _ui.update { it.copy(source = source) }
        if (source == VideoSource.TABLET) tablet.start() else tablet.stop()
    }

    fun toggleRecording() {
        val s = _ui.value
        if (s.recording) {
            if (s.source == VideoSource.TABLET) tablet.stopRecording() else phoneRecording?.stop()
            phoneRecording = null
            _ui.update { it.copy(recording = false, recordStartedAt = 0L) }
            return
        }
        if (s.source == VideoSource.TABLET) {
            tablet.startRecording()
        } else {
            val capture = videoCapture ?: return feed(FeedKind.ERROR, "Камера не готова")
            val name = "twi_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4"
            val file = File(Recordings.dir(getApplication()), name)
            phoneRecording = capture.output
                .prepareRecording(getApplication(), FileOutputOptions.Builder(file).build())
                .start(ContextCompat.getMainExecutor(getApplication())) { event ->
                    if (event is VideoRecordEvent.Finalize) viewModelScope.launch { recorded(file) }
                }
        }
        _ui.update { it.copy(recording = true, recordStartedAt = SystemClock.elapsedRealtime()) }
    }

    /** Готовая запись: в галерею и в предложение загрузить. */
    private suspend fun recorded(file: File) {
        withContext(Dispatchers.IO) { ToGalleryBlock(getApplication(), file)() }
        _ui.update { it.copy(finishedVideo = file) }
        feed(FeedKind.INFO, "Запись сохранена: ${file.name}")
    }

    fun dismissVideo() = _ui.update { it.copy(finishedVideo = null) }

    override fun onCleared() {
        speech.cancel()
        speaker.shutdown()
        tablet.stop()
        active = false
    }
}
