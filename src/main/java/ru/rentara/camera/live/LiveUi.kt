package ru.rentara.camera.live

import java.io.File
import ru.rentara.camera.data.Check
import ru.rentara.camera.data.StandardItem
import ru.rentara.camera.media.AudioOut
import ru.rentara.camera.media.TabletLink
import ru.rentara.camera.media.VideoSource

/** Полное состояние экрана. */
data class LiveUi(
    val sessionId: Int = 0,
    val standard: StandardItem? = null,          // выбранный стандарт
    val checks: List<Check> = emptyList(),       // список пунктов стандарта
    val currentStep: String? = null,             // текущий шаг
    val now: String = "",                        // что делать сейчас
    val hint: String = "",                       // подсказка
    val context: String = "",                    // что распознано на экране
    val feed: List<FeedItem> = emptyList(),      // лента сообщений
    val online: Boolean = true,
    val analyzing: Boolean = false,
    val analysisOn: Boolean = false,             // авто-анализ включён
    val speakOn: Boolean = false,
    val source: VideoSource = VideoSource.BACK,  // выбранная камера видео
    val audioOut: AudioOut = AudioOut.SPEAKER,   // выбранное устройство вывода звука
    val headsetAvailable: Boolean = false,       // есть ли гарнитура
    val headsetName: String = "",                // название гарнитуры
    val tablet: TabletLink.State = TabletLink.State(),
    val recording: Boolean = false,
    val recordStartedAt: Long = 0L,
    val listening: Boolean = false,
    val thinking: Boolean = false,
    val speaking: Boolean = false,
    val partial: String = "",
    val speechError: String? = null,
    val speechAvailable: Boolean = true,
    val pendingJournal: Int = 0,
    val finishedVideo: File? = null,
    val standards: List<StandardItem> = emptyList()
)
