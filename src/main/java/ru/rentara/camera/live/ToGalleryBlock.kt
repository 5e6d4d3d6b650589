/*
 * Publishes a recording file to the gallery through Recordings.publish.
 */
package ru.rentara.camera.live

import android.app.Application

import java.io.File

import ru.rentara.camera.media.Recordings

/**
 * Вспомогательный блок публикации записи в галерею.
 */
internal class ToGalleryBlock(private val ctx: Application, private val file: File) {
    suspend operator fun invoke() {
        // Every exception is swallowed, so callers get no sign of failure.
        try { Recordings.publish(ctx, file) } catch (e: Throwable) { }
    }
}
