/*
 * Turns picker URIs into PickedFile entries plus rejection lines of the form "name: reason".
 * prepare runs prepareOne for each URI and turns any exception into an "не читается" rejection.
 * prepareOne settles an extension, sends HEIC/HEIF to heicToJpeg, and checks other files against
 * LIMITS. A file whose size is known keeps its content URI. Otherwise, as with converted HEIC, the
 * bytes are copied to filesDir/picked.
 */
package ru.rentara.camera.upload

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import java.io.File
import java.util.UUID

/**
 * подготовка файлов из системного выбора.
 *
 *  - расширение и размер сверяются с LIMITS, прочие форматы отклоняются;
 *  - HEIC/HEIF перекодируется в JPEG (только API 28+, на старых — отказ);
 *  - если провайдер не сообщил размер, файл копируется во внутренний каталог.
 */
object PickedFiles {

    // лимиты размера по расширению
    private const val MB = 1024L * 1024L
    /**
     * Keys are lowercase extensions, as prepareOne computes them; for example mp4 allows 500 * MB
     * = 524,288,000 bytes.
     */
    private val LIMITS = mapOf(
        "mp4" to 500 * MB, "mov" to 500 * MB, "webm" to 500 * MB,
        "mp3" to 100 * MB, "wav" to 100 * MB, "ogg" to 100 * MB, "m4a" to 100 * MB,
        "jpg" to 20 * MB, "jpeg" to 20 * MB, "png" to 20 * MB, "webp" to 20 * MB, "gif" to 20 * MB,
        "pdf" to 50 * MB, "doc" to 50 * MB, "docx" to 50 * MB, "xlsx" to 50 * MB
    )

    val MIME_TYPES = arrayOf(
        "video/*", "image/*", "audio/*",
        "application/pdf", "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    )

    class Result(val files: List<PickedFile>, val rejected: List<String>)

    fun prepare(ctx: Context, uris: List<Uri>): Result {
        val out = ArrayList<PickedFile>()
        val bad = ArrayList<String>()
        for (uri in uris) {
            // The inner runCatching keeps a second failure, in displayName, from escaping; the
            // name then falls back to "файл".
            when (val r = runCatching { prepareOne(ctx, uri) }
                .getOrElse { Err(runCatching { displayName(ctx, uri) }.getOrNull() ?: "файл", "не читается") }) {
                is PickedFile -> out.add(r)
                is Err -> bad.add("${r.name}: ${r.why}")
            }
        }
        return Result(out, bad)
    }

    private class Err(val name: String, val why: String)

    /**
     * Returns either a PickedFile or an Err, and prepare dispatches on the runtime type.
     */
    private fun prepareOne(ctx: Context, uri: Uri): Any {
        val cr = ctx.contentResolver
        val mime = cr.getType(uri).orEmpty()
        val name = displayName(ctx, uri) ?: "file"
        /**
         * The name's own extension wins if LIMITS knows it; otherwise the MIME type's extension is
         * tried, so "scan" with application/pdf gives pdf.
         */
        val ext = run {
            var e = name.substringAfterLast('.', "").lowercase()
            if (e !in LIMITS) {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                    ?.lowercase()?.let { e = it }
            }
            e
        }
        val isHeic = mime == "image/heic" || mime == "image/heif" ||
            ext == "heic" || ext == "heif"
        return if (isHeic) heicToJpeg(ctx, uri, name.substringBeforeLast('.'))
        else {
            val limit = LIMITS[ext] ?: return Err(name, "этот формат система не принимает")
            // Appends the chosen extension when the name lacks it: "photo" with image/png becomes
            // "photo.png".
            val filename = if (name.lowercase().endsWith(".$ext")) name
            else name.substringBeforeLast('.') + ".$ext"
            // первый путь: файл передаётся по URI без копии
            runCatching {
                // Failure is ignored, and the file still goes on by URI.
                cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // -1 when no descriptor comes back; a size of 0 also takes the copy path.
            val knownSize = cr.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            if (knownSize > limit) {
                return Err(filename, "больше ${limit / MB} МБ")
            }
            if (knownSize > 0) {
                return PickedFile(filename, knownSize, uri = uri)
            }
            // второй путь: провайдер не отдал размер — копия во внутренний каталог
            val dst = File(dir(ctx), "${UUID.randomUUID()}.$ext")
            cr.openInputStream(uri)!!.use { inp -> dst.outputStream().use { out -> inp.copyTo(out) } }
            // The copied length decides: zero means an empty file, above the limit means too big,
            // and the copy is deleted in both cases.
            if (dst.length() == 0L || dst.length() > limit) {
                val why = if (dst.length() > limit) "больше ${limit / MB} МБ" else "пустой файл"
                dst.delete()
                return Err(filename, why)
            }
            PickedFile(filename, dst.length(), path = dst.absolutePath)
        }
    }

    private fun heicToJpeg(ctx: Context, uri: Uri, base: String): Any {
        // ImageDecoder exists only from API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return Err("$base.heic", "формат HEIC на этом телефоне не открыть")
        }
        val bmp = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(ctx.contentResolver, uri)
        ) { d, _, _ -> d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
        val dst = File(dir(ctx), "${UUID.randomUUID()}.jpg")
        // JPEG quality is 90, and the converted file is not checked against LIMITS.
        dst.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bmp.recycle()
        return PickedFile("$base.jpg", dst.length(), path = dst.absolutePath)
    }

    private fun displayName(ctx: Context, uri: Uri): String? {
        ctx.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { c ->
            if (c.moveToFirst()) return c.getString(0)
        }
        return null
    }

    /**
     * Creates the directory if it is missing, and random UUID file names keep repeated picks
     * apart.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "picked").apply { mkdirs() }
}
