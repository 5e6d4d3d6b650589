package ru.rentara.camera.data

import android.content.Context
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Журнал событий: события сначала пишутся сюда, а затем воспроизводятся
 * на сервер через [sync].
 *
 * Файл — JSONL в [Context.getFilesDir]. Все операции под [lock].
 */
class Journal(context: Context, private val api: Api) {
    private val file = File(context.filesDir, "journal.jsonl")
    private val lock = Mutex()

    @Serializable
    private data class Entry(
        val sessionId: Int,
        val event: JournalEvent,
    )

    /** Дописать событие в конец файла. */
    suspend fun add(sessionId: Int, event: JournalEvent) = lock.withLock {
        file.appendText(json.encodeToString(Entry(sessionId, event)) + "\n")
    }

    suspend fun pending(): Int = lock.withLock { read().size }

    /**
     * Воспроизвести накопленное на сервер, сгруппировав по сессии. 404 считаем
     * неустранимой потерей и выкидываем; при любой другой ошибке группа остаётся
     * в файле. true ⇔ журнал пуст по итогу.
     */
    suspend fun sync(): Boolean = lock.withLock {
        val entries = read()
        // An empty journal returns early and leaves the file unwritten.
        if (entries.isEmpty()) return@withLock true
        var allSent = true
        val remaining = mutableListOf<Entry>()
        // groupBy keeps each session's events in file order, and sessions in order of first
        // appearance.
        for ((sessionId, group) in entries.groupBy { it.sessionId }) {
            try {
                api.events(sessionId, group.map { it.event })
            } catch (e: ApiException) {
                if (e.code == 404) continue // сессии больше нет — выкидываем
                allSent = false
                remaining += group
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                allSent = false
                remaining += group
            }
        }
        // Rewrites the whole file, so 404 groups and lines that failed to decode are gone after
        // this. Holding the lock keeps a concurrent add from being overwritten.
        file.writeText(remaining.joinToString("") { json.encodeToString(it) + "\n" })
        allSent
    }

    private fun read(): List<Entry> {
        if (!file.exists()) return emptyList()
        // Blank or undecodable lines are skipped here, so they are not counted by pending and not
        // sent.
        return file.readLines().filter { it.isNotBlank() }.mapNotNull {
            runCatching { json.decodeFromString<Entry>(it) }.getOrNull()
        }
    }
}
