/*
 * Tracks recordings in the app's movies folder and copies them into the shared phone gallery. list
 * picks non-empty files prefixed twi_ with an mp4 or webm extension, newest first, and probes each
 * file's duration. publish inserts a pending MediaStore video row, streams the file into it, then
 * clears the pending flag. It remembers published names in SharedPreferences so repeat calls skip
 * them. publishAll runs publish over the same kind of files, except names ending in _tablet.
 */
package ru.rentara.camera.media

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File

/**
 * Учёт записей: список файлов .mp4/.webm в папке записей с их длительностью
 * и копирование записей в галерею телефона (TWI Камера/).
 */
object Recordings {

    class Item(val file: File, val durationMs: Long)

    /**
     * Falls back to internal storage when external storage is unavailable.
     */
    fun dir(ctx: Context): File =
        (ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir)

    fun list(ctx: Context): List<Item> {
        val exts = setOf("mp4", "webm")
        /**
         * Zero-length files are skipped, and durations are read again on every call.
         */
        return (dir(ctx).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.startsWith("twi_") && it.extension in exts && it.length() > 0 }
            .sortedByDescending { it.lastModified() }
            .map { Item(it, duration(it)) }
    }

    private const val PREFS = "recordings"
    private const val KEY_PUBLISHED = "published"

    /** Папка в общей галерее телефона. */
    const val GALLERY_DIR = "TWI Камера"

    /**
     * Единоразово копирует файл в общую галерею телефона (MediaStore).
     * Идемпотентно: опубликованные запоминаются в SharedPreferences.
     * Исходный файл приватной папки не трогается.
     */
    fun publish(ctx: Context, file: File) {
        // RELATIVE_PATH and IS_PENDING need API 29, so older devices publish nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (!file.exists() || file.length() == 0L) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val done = prefs.getStringSet(KEY_PUBLISHED, emptySet()) ?: emptySet()
        // Repeat calls are skipped by file name alone.
        if (file.name in done) return

        val resolver = ctx.contentResolver
        val webm = file.extension == "webm"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(
                MediaStore.MediaColumns.MIME_TYPE,
                if (webm) "video/webm" else "video/mp4",
            )
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_MOVIES}/$GALLERY_DIR"
            )
            put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified())
            // The pending flag keeps the row hidden from other apps until the copy finishes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection =
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // If insert returns null, nothing is remembered, so a later call tries again.
        val uri = resolver.insert(collection, values) ?: return
        try {
            resolver.openOutputStream(uri)!!.use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            val ready = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, ready, null, null)
            // Builds a new set instead of changing the one from getStringSet; the name is saved
            // only after a complete copy and update.
            prefs.edit().putStringSet(KEY_PUBLISHED, done + file.name).apply()
        } catch (e: Exception) {
            Log.w("Recordings", "gallery copy failed: ${file.name}", e)
            // Deletes the half-written row so no broken entry stays in the gallery.
            resolver.delete(uri, null, null)
        }
    }

    /** Публикует все записи, кроме файлов с суффиксом _tablet. */
    fun publishAll(ctx: Context) {
        (dir(ctx).listFiles() ?: emptyArray())
            .filter {
                // Each file is wrapped in runCatching below, so one failing publish doesn't stop
                // the rest.
                it.isFile && it.name.startsWith("twi_") &&
                    it.extension in setOf("mp4", "webm") &&
                    !it.nameWithoutExtension.endsWith("_tablet")
            }
            .forEach { runCatching { publish(ctx, it) } }
    }

    /**
     * Any failure to read metadata, or a missing or non-numeric duration, yields 0.
     */
    private fun duration(f: File): Long = runCatching {
        val mr = MediaMetadataRetriever()
        try {
            mr.setDataSource(f.absolutePath)
            mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } finally {
            mr.release()
        }
    }.getOrElse { 0L }
}
