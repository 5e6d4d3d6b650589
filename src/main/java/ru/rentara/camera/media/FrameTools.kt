/*
 * Bitmap helpers that work together for frame checks and upload. A blur score comes from the
 * variance of a Laplacian over a downscaled grey image. A JPEG-then-base64 encoder shrinks large
 * frames first. A 256-value luma signature is paired with a mean-difference metric for comparing
 * two frames. Each helper draws into a temporary bitmap and recycles it, so the caller's bitmap is
 * left untouched.
 */
package ru.rentara.camera.media

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Утилиты изображения: сжатие кадра в base64, оценка резкости и измерение
 * его изменения (сигнатура из 16×16 яркостей).
 */
object FrameTools {

    const val SHARP_MIN = 60.0

    /** Дисперсия лапласиана — стандартная мера резкости: чем выше, тем чётче. */
    fun sharpness(src: Bitmap): Double {
        // The longest side is scaled to 160, e.g. 1280×720 becomes 160×90; the floor of 3 pixels
        // keeps at least one interior pixel, so n is never zero.
        val ratio = SHARP_SIDE.toFloat() / maxOf(src.width, src.height)
        val w = maxOf(3, (src.width * ratio).toInt())
        val h = maxOf(3, (src.height * ratio).toInt())
        val s = Bitmap.createScaledBitmap(src, w, h, true)
        val px = IntArray(w * h)
        s.getPixels(px, 0, w, 0, 0, w, h)
        s.recycle()
        val g = IntArray(px.size) { luma(px[it]) }
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val lap = (4 * g[i] - g[i - 1] - g[i + 1] - g[i - w] - g[i + w]).toDouble()
            sum += lap
            sumSq += lap * lap
            n++
        }
        val mean = sum / n
        // Variance is computed as the mean of squares minus the squared mean.
        return sumSq / n - mean * mean
    }

    private const val SIG = 16
    private const val SHARP_SIDE = 160

    /** Сжимает/масштабирует растр и кодирует в JPEG, base64. */
    fun jpegBase64(src: Bitmap, maxSide: Int = 640, quality: Int = 70): String {
        // Only ever shrinks: 1920×1080 with maxSide 640 gives ratio 1/3 and 640×360, while smaller
        // frames are encoded as they are.
        val ratio = maxSide.toFloat() / maxOf(src.width, src.height)
        val scaled = if (ratio < 1f) {
            Bitmap.createScaledBitmap(
                src, (src.width * ratio).toInt(), (src.height * ratio).toInt(), true
            )
        } else {
            src
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        if (scaled !== src) scaled.recycle()
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Яркости 16×16 — сжатое «лицо» кадра. */
    fun signature(src: Bitmap): IntArray {
        val s = Bitmap.createScaledBitmap(src, SIG, SIG, true)
        val px = IntArray(SIG * SIG)
        s.getPixels(px, 0, SIG, 0, 0, SIG, SIG)
        s.recycle()
        return IntArray(px.size) { luma(px[it]) }
    }

    /** Средняя абсолютная разница яркостей, 0..255. */
    fun distance(a: IntArray, b: IntArray): Double {
        var sum = 0L
        // Loops over a's indices, so b must be at least as long as a; an empty a yields NaN.
        for (i in a.indices) sum += abs(a[i] - b[i])
        return sum.toDouble() / a.size
    }

    /**
     * Weighted grey level from the RGB channels, ignoring alpha; pure white gives 255.
     */
    private fun luma(c: Int): Int =
        (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
}
