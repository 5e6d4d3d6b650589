package ru.rentara.camera.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Перепаковывает запись через MediaMuxer (только видео- и аудиотреки)
 * без перекодирования.
 */
object Remux {

    /**
     * Ремультиплексит src в файл `<имя без _tablet>.<ext>` в той же папке.
     * При успехе исходник удаляется и возвращается новый файл; при любой
     * ошибке новый файл удаляется и возвращается src.
     */
    fun fixed(src: File): File {
        // For example, twi_1_tablet.mp4 becomes twi_1.mp4.
        val dst = File(
            src.parentFile,
            src.nameWithoutExtension.removeSuffix("_tablet") + "." + src.extension
        )
        // Any extension other than mp4 is written as WebM.
        val format = if (src.extension == "mp4")
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        else
            MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
        // An exception counts the same as a false result.
        val ok = runCatching { copy(src, dst, format) }.getOrElse { false }
        if (!ok) {
            dst.delete()
            return src
        }
        src.delete()
        return dst
    }

    private fun copy(src: File, dst: File, format: Int): Boolean {
        val x = MediaExtractor()
        val m = MediaMuxer(dst.absolutePath, format)
        try {
            x.setDataSource(src.absolutePath)

            // Добавляем только видео- и аудиотреки.
            val map = HashMap<Int, Int>()
            for (i in 0 until x.trackCount) {
                val f = x.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    x.selectTrack(i)
                    // Maps extractor track index to muxer track index. All tracks must be added
                    // before start().
                    map[i] = m.addTrack(f)
                }
            }
            if (map.isEmpty()) return false
            m.start()

            // Must hold the largest single sample.
            val buf = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var n = 0
            while (true) {
                val size = x.readSampleData(buf, 0)
                // A negative size marks the end of the stream.
                if (size < 0) break
                val track = map[x.sampleTrackIndex] // не-A/V треки — отфильтрованы
                // Сэмплы с отрицательным таймстампом пропускаем.
                if (track != null && x.sampleTime >= 0) {
                    info.set(
                        0, size, x.sampleTime,
                        if (x.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    )
                    m.writeSampleData(track, buf, info)
                    n++
                }
                x.advance()
            }
            m.stop()
            // Output with no written samples counts as a failure.
            return n > 0
        } finally {
            x.release()
            // A release error does not override the result.
            runCatching { m.release() }
        }
    }
}
