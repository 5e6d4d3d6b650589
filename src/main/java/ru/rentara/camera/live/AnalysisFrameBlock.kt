/*
 * Decides whether a bitmap is worth sending for analysis and, if so, encodes it as a Frame,
 * returning its signature either way.
 */
package ru.rentara.camera.live

import android.graphics.Bitmap
import android.os.SystemClock

import ru.rentara.camera.data.Frame
import ru.rentara.camera.media.FrameTools

internal class AnalysisFrameBlock(
    private val bmp: Bitmap,
    private val model: LiveViewModel,
    private val waiting: Boolean
) {
    suspend operator fun invoke(): Pair<Frame?, IntArray> {
        val sig = FrameTools.signature(bmp)
        val last = model.lastSig
        // With no previous signature, the frame counts as changed.
        val offBefore = last != null && FrameTools.distance(last, sig) < 6.0
        val longSilence = SystemClock.elapsedRealtime() - model.lastSentAt > 20_000
        // Unchanged frames still go out while waiting or after 20 s without a send.
        val frame = if (!offBefore || waiting || longSilence) {
            Frame(
                jpeg = FrameTools.jpegBase64(bmp, 640, model.prefs.jpegQuality),
                tMs = model.tMs(),
                sharp = FrameTools.sharpness(bmp) >= FrameTools.SHARP_MIN,
            )
        } else null
        return frame to sig
    }
}
