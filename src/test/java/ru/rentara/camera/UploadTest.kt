/*
 * Tests file picking and chunked upload through WorkManager. `PickedFiles.prepare` reads names
 * from the `Files` provider and sorts files into accepted ones and rejection messages.
 * `UploadWorker.enqueue` builds upload work tagged with `UploadWorker.TAG`. `runAll` drives that
 * work with WorkManager's test driver until every item is finished, and the tests then compare the
 * server's stored standard with the bytes sent. Covered are: two files uploaded into one generated
 * standard, resuming after the server reports a shorter offset, and a client error passed back as
 * the worker's output.
 */
package ru.rentara.camera

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.rentara.camera.TestEnv.app
import ru.rentara.camera.upload.PickedFile
import ru.rentara.camera.upload.PickedFiles
import ru.rentara.camera.upload.UploadWorker

/** Picking files and uploading them in chunks through WorkManager. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = TestEnv.server()

    @After fun stop() = server.stop()

    /** A document provider as the system picker hands out: names and sizes of files in a folder. */
    class Files : ContentProvider() {
        // The URI's last path segment names a file in the cache directory.
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        // Answers every query with one row holding only the display name.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file(uri).name)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun uri(name: String, size: Long): Uri {
        // `setLength` makes a zero-filled file of exactly `size` bytes without writing them one by
        // one.
        RandomAccessFile(File(app.cacheDir, name), "rw").use { it.setLength(size) }
        return Uri.parse("content://test.files/$name")
    }

    /**
     * Each poll re-reads the tagged work, releases constraints on anything enqueued, and stops
     * once all items are finished. It waits up to 20 s, and returns at once if nothing is tagged.
     */
    private fun runAll(): List<WorkInfo> {
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        var infos = emptyList<WorkInfo>()
        TestEnv.until(20_000) {
            infos = wm.getWorkInfosByTag(UploadWorker.TAG).get()
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            infos.all { it.state.isFinished }
        }
        return infos
    }

    @Test fun pickedFilesAreCheckedByFormatAndSize() {
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        // clip.mp4 passes; notes.xyz has an unaccepted format; big.jpg is 21 MB, over the 20 MB
        // limit; empty.png has 0 bytes. Rejections come in the order the files were given.
        val result = PickedFiles.prepare(app, listOf(
            uri("clip.mp4", 1000), uri("notes.xyz", 10), uri("big.jpg", 21L * 1024 * 1024), uri("empty.png", 0),
        ))
        assertEquals(listOf(PickedFile("clip.mp4", 1000, uri = Uri.parse("content://test.files/clip.mp4"))), result.files)
        assertEquals(
            listOf("notes.xyz: этот формат система не принимает", "big.jpg: больше 20 МБ", "empty.png: пустой файл"),
            result.rejected,
        )
    }

    @Test fun chainUploadsBothFilesIntoOneGeneratedStandard() {
        TestEnv.login()
        val picked = File(app.filesDir, "picked").apply { mkdirs() }
        // 3,000,000 bytes in a repeating pattern, so a chunk stored at the wrong offset would
        // change the result.
        val a = File(picked, "a.mp4").apply { writeBytes(ByteArray(3_000_000) { (it % 251).toByte() }) }
        val b = File(picked, "b.pdf").apply { writeBytes(ByteArray(500) { 7 }) }
        val aBytes = a.readBytes()
        UploadWorker.enqueue(app, listOf(PickedFile("a.mp4", a.length(), path = a.path), PickedFile("b.pdf", 500, path = b.path)), "Монтаж")
        val infos = runAll()
        // One work item per picked file, and both must succeed.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), infos.map { it.state })
        val standard = server.standards.single()
        assertEquals("Монтаж", standard.title)
        assertArrayEquals(aBytes, standard.sources[0].bytes)
        assertEquals(listOf("a.mp4", "b.pdf"), standard.sources.map { it.name })
        assertEquals("generate", standard.job!!.type)
        // Every worker reports the same standard id, so both files went into one standard.
        assertEquals(setOf(standard.id), infos.map { it.outputData.getInt(UploadWorker.KEY_STANDARD, 0) }.toSet())
        // The picked copies are deleted once uploaded.
        assertFalse(a.exists() || b.exists())
    }

    @Test fun conflictResumesAtTheServersOffset() {
        TestEnv.login()
        val bytes = ByteArray(4_500_000) { (it % 253).toByte() }
        // The server drops the last 1000 bytes of the next chunk. The worker sees one conflict,
        // resumes from the server's offset, and the stored bytes still match exactly.
        server.loseNextChunkTail = 1000
        UploadWorker.enqueue(app, TestEnv.file("twi_1.mp4", bytes), "Запись")
        assertEquals(WorkInfo.State.SUCCEEDED, runAll().single().state)
        assertEquals(1, server.conflicts)
        assertArrayEquals(bytes, server.standards.single().sources.single().bytes)
    }

    @Test fun otherClientErrorsFailWithTheServersMessage() {
        TestEnv.login()
        UploadWorker.enqueue(app, TestEnv.file("notes.xyz", ByteArray(10)), "Заметки")
        val info = runAll().single()
        assertEquals(WorkInfo.State.FAILED, info.state)
        // The server's message reaches the failed work's output under `KEY_ERROR`.
        assertEquals("Файлы .xyz сервер не принимает", info.outputData.getString(UploadWorker.KEY_ERROR))
    }
}
