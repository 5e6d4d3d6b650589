/*
 * Grabs a frame for a voice message, returning null if grabbing throws.
 */
package ru.rentara.camera.live

import android.graphics.Bitmap

internal class SendVoiceBitmapBlock(private val model: LiveViewModel) {
    suspend operator fun invoke(): Bitmap? = try { model.grabFrame() } catch (e: Throwable) { null }
}
