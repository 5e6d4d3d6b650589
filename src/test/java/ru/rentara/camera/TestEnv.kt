package ru.rentara.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.rentara.camera.data.StandardFull
import ru.rentara.camera.live.LiveViewModel
import stubs.device.AndroidKeyStore
import stubs.server.StandardsServer
import java.io.File
import java.util.UUID

/** Shared set-up: the device's key store, the server stand-in and a logged-in app. */
object TestEnv {
    const val EMAIL = "anna@example.com"
    const val PASSWORD = "secret"

    val app: TwiApp get() = ApplicationProvider.getApplicationContext()

    fun server(jobMs: Long = 600): StandardsServer {
        AndroidKeyStore.register()
        // A phone has one Application a process; Robolectric makes one a test, and the view-model
        // factory would keep the first test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        return StandardsServer(mapOf(EMAIL to (PASSWORD to "Анна")), jobMs).start().also { app.prefs.server = it.url }
    }

    fun login() = runBlocking {
        app.prefs.saveKey(app.api.login(app.prefs.server, EMAIL, PASSWORD, "test").key)
    }

    /** Uploads files (name to bytes) as one standard through the app's Api; the last one generates. */
    fun standard(title: String, vararg files: Pair<String, ByteArray>): Int = runBlocking {
        var id: Int? = null
        files.forEachIndexed { i, (name, bytes) ->
            val up = app.api.uploadStart(UUID.randomUUID().toString(), name, bytes.size.toLong())
            app.api.uploadChunk(up.id, 0, bytes, bytes.size)
            id = app.api.uploadComplete(up.id, title, id, i == files.lastIndex).upload.standardId
        }
        id!!
    }

    /** A standard whose generation has finished. */
    fun readyStandard(title: String): StandardFull {
        val id = standard(title, "мойка.mp4" to ByteArray(3000) { it.toByte() })
        var full: StandardFull? = null
        until { full = runBlocking { app.api.standard(id) }; full!!.version != null }
        return full!!
    }

    fun file(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }

    /** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** A live view model with a session, for the standard «Замена масла» unless in free mode. */
    fun live(withStandard: Boolean = true): LiveViewModel {
        login()
        if (withStandard) readyStandard("Замена масла")
        val vm = LiveViewModel(app)
        until { vm.ui.value.sessionId != 0 }
        if (withStandard) {
            vm.pick(vm.ui.value.standards.single())
            until { vm.ui.value.checks.size == 3 }
        }
        return vm
    }

    /** A sharp picture: stripes of [stripe] pixels. */
    fun frame(stripe: Int) = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        setPixels(IntArray(320 * 240) { if ((it % 320) / stripe % 2 == 0) Color.WHITE else Color.BLACK }, 0, 320, 0, 0, 320, 240)
    }
}
