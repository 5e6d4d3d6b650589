/*
 * Builds and runs background video uploads. The companion's enqueue functions put the source,
 * title, label and a client id into each request's input data, and doWork reads them back under
 * the same keys. doWork calls uploadStart, then sends chunks until the server's offset reaches the
 * size, then calls uploadComplete. It reports progress both through setProgress and through the
 * foreground notification from foreground. Batch jobs are chained, and only the last one asks the
 * server to generate.
 */
package ru.rentara.camera.upload

import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import ru.rentara.camera.R
import ru.rentara.camera.TwiApp
import ru.rentara.camera.data.Api
import ru.rentara.camera.data.ApiException

/**
 * One WorkManager job per video. The source is either a file path or a content URI; its bytes are
 * uploaded to the server in chunks, one at a time. A 409 reports the server's real offset and the
 * upload resumes from there. I/O errors, 5xx and 429 are retried; other server errors fail the job.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * The application context must be a TwiApp, or the cast throws when the worker is constructed.
     */
    private val app = ctx.applicationContext as TwiApp
    private val api = app.api

    override suspend fun doWork(): Result {
        val path = inputData.getString(KEY_PATH)
        val uriStr = inputData.getString(KEY_URI)
        val uri = uriStr?.let(Uri::parse)
        // The name falls back to the staged file's name; a URI-only job with no name fails without
        // retry.
        val name = inputData.getString(KEY_NAME)
            ?: path?.let { File(it).name }
            ?: return Result.failure()
        val title = inputData.getString(KEY_TITLE) ?: "Видео"
        val label = inputData.getString(KEY_LABEL) ?: title
        val clientId = inputData.getString(KEY_CLIENT_ID) ?: return Result.failure()
        // Zero stands for no standard and becomes null when the upload is completed.
        val standardId = inputData.getInt(KEY_STANDARD, 0)
        // Defaults to true because the single-file enqueue never sets this key.
        val generate = inputData.getBoolean(KEY_GENERATE, true)

        // The failure output carries the title and label so observers can tell which upload
        // failed.
        fun fail(msg: String) = Result.failure(
            workDataOf(KEY_ERROR to msg, KEY_TITLE to title, KEY_LABEL to label),
        )

        // Byte source: either a staged file or the picked content URI.
        val open: () -> FileInputStream
        val size: Long?
        if (path != null) {
            val source = File(path)
            open = { source.inputStream() }
            // File.length() returns 0 for a missing file, so takeIf turns a missing file into null
            // instead.
            size = source.takeIf { it.exists() }?.length()
        } else {
            if (uri == null) return Result.failure()
            open = {
                ParcelFileDescriptor.AutoCloseInputStream(
                    applicationContext.contentResolver.openFileDescriptor(uri, "r")!!,
                )
            }
            // A separate descriptor is opened only to read statSize, and use closes it;
            // runCatching turns any exception here into null, which then reads as not found.
            size = runCatching {
                applicationContext.contentResolver.openFileDescriptor(uri, "r")
                    .use { it?.statSize }
            }.getOrNull()
        }
        // Zero-length sources fail as well as unknown sizes.
        if (size == null || size <= 0) return fail("Файл не найден")

        // The notification is shown before any network call; a percentage of 0 makes the bar
        // indeterminate.
        setForeground(foreground(label, 0))
        return try {
            var upload = api.uploadStart(clientId, name, size)
            // The loop starts at the server's received count, not at 0.
            var offset = upload.received
            val buf = ByteArray(CHUNK)
            open().use { input ->
                val ch = input.channel // positioned at the current offset before each chunk
                // The bound is the server's upload.size, not the locally measured size.
                while (upload.status == "open" && offset < upload.size) {
                    ch.position(offset)
                    // For example, with size 5,000,000 and offset 4,194,304, toSend =
                    // min(2,097,152, 805,696) = 805,696.
                    val toSend = minOf(CHUNK.toLong(), upload.size - offset).toInt()
                    var read = 0
                    // A single read may return fewer bytes than asked, so this fills the buffer
                    // until toSend or end of stream.
                    while (read < toSend) {
                        val n = input.read(buf, read, toSend - read)
                        if (n < 0) break
                        read += n
                    }
                    // Zero bytes at this offset means the source is shorter than the size the
                    // server holds.
                    if (read == 0) return fail("Файл изменился во время загрузки")
                    // On 409 the upload keeps its status and size, and only received is replaced.
                    upload = try {
                        api.uploadChunk(upload.id, offset, buf, read)
                    } catch (e: ApiException) {
                        if (e.code != 409) throw e
                        val srv = Api.receivedFrom(e) ?: throw e     // resync to the server's committed offset
                        upload.copy(received = srv)
                    }
                    // The offset advances only as far as the server acknowledges.
                    offset = upload.received
                    // Long arithmetic runs before toInt; 4,194,304 * 100 / 8,388,608 gives 50.
                    val pct = (offset * 100 / upload.size).toInt()
                    setProgress(workDataOf(KEY_PROGRESS to pct, KEY_TITLE to title, KEY_LABEL to label))
                    setForeground(foreground(label, pct))
                }
            }

            val wrap = api.uploadComplete(upload.id, title, standardId.takeIf { it > 0 }, generate)
            // files staged in a "picked" folder are deleted once the upload is complete
            if (path != null && File(path).parentFile?.name == "picked") File(path).delete()
            // A null standard id from the server is reported as 0.
            Result.success(
                workDataOf(KEY_STANDARD to (wrap.upload.standardId ?: 0), KEY_TITLE to title),
            )
        } catch (e: SecurityException) {
            // Raised when the content URI can no longer be read with the granted permission.
            fail("Нет доступа к файлу")
        } catch (e: IOException) {
            // Retries wait under the request's exponential backoff, starting at 15 seconds.
            Result.retry()
        } catch (e: ApiException) {
            // Codes below 500 other than 429, such as 400 or 403, end the job with the server's
            // message.
            if (e.code >= 500 || e.code == 429) Result.retry() else fail(e.message ?: "Ошибка загрузки")
        }
    }

    /**
     * The notification id derives from the work id, so each job updates its own notification in
     * place.
     */
    private fun foreground(title: String, pct: Int): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, TwiApp.UPLOAD_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Загрузка: $title")
            .setProgress(100, pct, pct == 0)
            .setOngoing(true)
            .build()
        // From Q onward the data-sync foreground service type is passed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(id.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id.hashCode(), notification)
        }
    }

    companion object {
        private const val CHUNK = 2_097_152           // 2 MB chunks
        const val KEY_PATH = "path"
        const val KEY_URI = "uri"
        const val KEY_NAME = "name"
        const val KEY_TITLE = "title"
        const val KEY_STANDARD = "standard_id"
        const val KEY_GENERATE = "generate"
        const val KEY_LABEL = "label"
        const val KEY_CLIENT_ID = "client_id"
        const val KEY_PROGRESS = "progress"
        const val KEY_ERROR = "error"
        /**
         * Every upload request carries this tag, so all uploads can be observed together.
         */
        const val TAG = "upload"

        fun enqueue(context: Context, file: File, title: String) {
            // The random client id makes the unique work name new each time, so KEEP never finds
            // an existing job.
            val clientId = UUID.randomUUID().toString()
            val data = workDataOf(
                KEY_PATH to file.absolutePath,
                KEY_TITLE to title,
                KEY_CLIENT_ID to clientId,
            )
            val req = request(data)
            WorkManager.getInstance(context).enqueueUniqueWork("upload-$clientId", ExistingWorkPolicy.KEEP, req)
        }

        /**
         * Batch upload: one job per picked file, chained so they run one at a time. Only the last job
         * is enqueued with generate=true.
         */
        fun enqueue(context: Context, files: List<PickedFile>, title: String) {
            // An empty list enqueues nothing.
            if (files.isEmpty()) return
            val groupId = UUID.randomUUID().toString()
            val reqs = files.mapIndexed { i, f ->
                val last = i == files.lastIndex
                request(workDataOf(
                    KEY_PATH to f.path,
                    KEY_URI to f.uri?.toString(),
                    KEY_NAME to f.name,
                    KEY_TITLE to title,
                    KEY_LABEL to if (files.size > 1) "$title · файл ${i + 1} из ${files.size}" else title,
                    // fresh id per job
                    KEY_CLIENT_ID to UUID.randomUUID().toString(),
                    KEY_GENERATE to last,
                ))
            }
            // Each then() step starts only after the previous job succeeds; in WorkManager a
            // failed job also fails the jobs chained after it.
            var continuation = WorkManager.getInstance(context)
                .beginUniqueWork("upload-$groupId", ExistingWorkPolicy.KEEP, reqs.first())
            for (req in reqs.drop(1)) continuation = continuation.then(req)
            continuation.enqueue()
        }

        /**
         * Every job requires a connected network and gets a label tag made from its label, or its
         * title when no label is set.
         */
        private fun request(data: Data): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(data)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag(TAG)
                .addTag("$LABEL_TAG${data.getString(KEY_LABEL) ?: data.getString(KEY_TITLE).orEmpty()}")
                .build()

        /** Tag prefix carrying the job's label (or title). */
        const val LABEL_TAG = "label:"
    }
}
