/*
 * Encodes a bitmap to base64 JPEG with size 960 and the preferred quality.
 */
package ru.rentara.camera.live

import android.graphics.Bitmap

import ru.rentara.camera.media.FrameTools

internal class SendVoiceJpegBlock(private val bitmap: Bitmap, private val model: LiveViewModel) {
    suspend operator fun invoke(): String {
        val jpeg = FrameTools.jpegBase64(bitmap, 960, model.prefs.jpegQuality)
        // Recycled here, so callers must not use the bitmap afterwards.
        bitmap.recycle()
        return jpeg
    }
}
