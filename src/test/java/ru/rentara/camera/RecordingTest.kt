package ru.rentara.camera

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.rentara.camera.TestEnv.app
import ru.rentara.camera.TestEnv.until
import ru.rentara.camera.live.LiveViewModel
import ru.rentara.camera.media.Recordings
import ru.rentara.camera.media.VideoSource

/** The tablet link over HTTPS, recording from the tablet or the phone camera, and the gallery copy. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val server = TestEnv.server()
    /**
     * Kept so `stop()` can shut the tablet link down even when a test fails midway.
     */
    private var vm: LiveViewModel? = null

    /**
     * The tablet link is stopped before the server; `vm` is null in tests that never started one.
     */
    @After fun stop() {
        vm?.tablet?.stop()
        server.stop()
    }

    /**
     * TLS context whose trust manager accepts any certificate chain, so requests succeed whatever
     * certificate the link presents.
     */
    private val trustAll = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(c: Array<X509Certificate>, a: String) = Unit
            override fun checkServerTrusted(c: Array<X509Certificate>, a: String) = Unit
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
    }
    /**
     * Set by `tablet()` while probing ports; `call` reads it for every request.
     */
    private var port = 0

    /** The tablet's side: one request to the phone on 127.0.0.1. */
    private fun call(path: String, body: ByteArray? = null, token: String = app.prefs.tabletToken): Pair<Int, String> {
        // The token goes after `&` when the path already has a query, so "/rec?id=x" becomes
        // "/rec?id=x&token=…".
        val sep = if ('?' in path) "&" else "?"
        val c = URL("https://127.0.0.1:$port$path${sep}token=$token").openConnection() as HttpsURLConnection
        c.sslSocketFactory = trustAll.socketFactory
        c.setHostnameVerifier { _, _ -> true }
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body) }
        }
        // Codes of 400 and above are read from the error stream, since
        // `HttpURLConnection.getInputStream` throws for them.
        val code = c.responseCode
        return code to (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() }
    }

    private fun tablet(): LiveViewModel {
        val model = TestEnv.live(withStandard = false).also { vm = it }
        model.selectSource(VideoSource.TABLET)
        until { model.ui.value.tablet.running }
        // The first free port of 8443..8450 is the link's.
        port = (8443..8450).first { p -> runCatching { port = p; call("/", token = "x") }.isSuccess }
        return model
    }

    /** The recording id that the phone gives in its answer to a frame. */
    private fun recId() = Regex("\"rec\":\"([^\"]+)\"").find(call("/frame", jpeg()).second)!!.groupValues[1]

    /**
     * A 320×240 striped frame encoded as JPEG at quality 80.
     */
    private fun jpeg() = ByteArrayOutputStream().also { TestEnv.frame(8).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    @Test fun wrongTokenGets403AndTheRightOneThePage() {
        tablet()
        assertEquals(403, call("/", token = "wrong").first)
        val (code, page) = call("/")
        assertEquals(200, code)
        assertTrue("getUserMedia" in page)
    }

    @Test fun postedFrameConnectsTheTabletAndFeedsGrabFrame() {
        val model = tablet()
        // With no recording running, the reply carries a null recording and the back camera
        // ("environment"); after `flip()` it reports "user".
        assertEquals("""{"rec":null,"facing":"environment"}""", call("/frame", jpeg()).second)
        until { model.ui.value.tablet.connected }
        assertTrue(model.ui.value.feed.any { it.text == "Планшет подключён" })
        // `grabFrame` now returns the tablet's decoded frame, 320 pixels wide like the one posted.
        assertEquals(320, model.grabFrame()!!.width)
        model.tablet.flip()
        assertTrue("\"facing\":\"user\"" in call("/frame", jpeg()).second)
    }

    @Test fun tabletRecordingArrivesInPiecesAndIsOfferedForUpload() {
        val model = tablet()
        model.toggleRecording()
        val id = recId()
        val a = ByteArray(1000) { 1 }
        val b = ByteArray(700) { 2 }
        // Chunk a covers bytes 0..999. The offset 1500 skips ahead, so the phone answers 409 with
        // the 1000 bytes it has. Chunk b at 1000 then brings the file to 1700 bytes.
        assertEquals(200, call("/rec?id=$id&off=0&ext=mp4", a).first)
        assertEquals(409 to """{"have":1000}""", call("/rec?id=$id&off=1500&ext=mp4", b))
        assertEquals(200, call("/rec?id=$id&off=1000&ext=mp4", b).first)
        model.toggleRecording()
        // The next recording starts while the tablet still sends this one's tail; file names carry the second.
        Thread.sleep(1000)
        model.toggleRecording()
        val next = recId()
        val c = ByteArray(500) { 3 }
        assertEquals(200, call("/rec?id=$next&off=0&ext=mp4", c).first)
        // The first recording's tail (c at offset 1700) still arrives after the second has begun;
        // the finished file must be a+b+c, 2200 bytes.
        assertEquals(200, call("/rec?id=$id&off=1700&ext=mp4", c).first)
        call("/rec/end?id=$id", ByteArray(0))
        until { model.ui.value.finishedVideo != null }
        val file = model.ui.value.finishedVideo!!
        assertTrue(file.name.startsWith("twi_") && file.name.endsWith(".mp4"))
        assertArrayEquals(a + b + c, file.readBytes())
        assertTrue(Recordings.list(app).any { it.file == file })
        // Clearing `finishedVideo` lets the next wait see the second recording; the toggle stops
        // that recording.
        model.dismissVideo()
        model.toggleRecording()
        call("/rec/end?id=$next", ByteArray(0))
        until { model.ui.value.finishedVideo != null }
        assertArrayEquals(c, model.ui.value.finishedVideo!!.readBytes())
    }

    /** A plain media store, as the device has one: inserted rows and the bytes written to them. */
    class Gallery : ContentProvider() {
        /**
         * The provider is set up under the media store authority, so the app's gallery writes land
         * here.
         */
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            // Rows are numbered by insert count, so the first insert returns ".../1" and its bytes
            // go to "gallery-1".
            return Uri.withAppendedPath(uri, names.size.toString())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(context!!.cacheDir, "gallery-${uri.lastPathSegment}"),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE,
        )
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 1
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null

        /**
         * Shared through the companion so the test can read what the provider instance received;
         * cleared at the start of the test.
         */
        companion object { val names = mutableListOf<String>() }
    }

    @Test fun startCopiesEachRecordingToTheGalleryOnce() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Gallery.names.clear()
        val dir = Recordings.dir(app).apply { mkdirs() }
        File(dir, "twi_1.mp4").writeBytes(ByteArray(100) { 5 })
        File(dir, "twi_2_tablet.webm").writeBytes(ByteArray(100))
        // Run twice: `twi_1.mp4` is inserted once, and the `_tablet.webm` file not at all.
        Recordings.publishAll(app)
        Recordings.publishAll(app)
        assertEquals(listOf("twi_1.mp4"), Gallery.names)
        assertArrayEquals(ByteArray(100) { 5 }, File(app.cacheDir, "gallery-1").readBytes())
    }

    @Test fun phoneRecordingLandsAmongRecordings() {
        val model = TestEnv.live(withStandard = false).also { vm = it }
        // A real CameraX recorder output replaces the camera binding for this test.
        model.videoCapture = VideoCapture.withOutput(Recorder.Builder().build())
        model.toggleRecording()
        assertTrue(model.ui.value.recording)
        model.toggleRecording()
        until { model.ui.value.finishedVideo != null }
        val file = model.ui.value.finishedVideo!!
        // The file must be listed among recordings and named "twi_" plus eight digits, an
        // underscore, six digits and ".mp4".
        assertNotNull(Recordings.list(app).singleOrNull { it.file == file && file.name.matches(Regex("twi_\\d{8}_\\d{6}\\.mp4")) })
    }
}
