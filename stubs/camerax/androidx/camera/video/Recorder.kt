// Stand-in for CameraX (not served by the registry here): only the members the app calls.
// A recording is a plain file that the stand-in writes: one line for each second recorded.
package androidx.camera.video

import android.content.Context
import android.os.SystemClock
import androidx.camera.core.UseCase
import java.io.File
import java.util.concurrent.Executor
import java.util.function.Consumer

class Recorder private constructor() {
    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options.file)

    class Builder {
        fun build() = Recorder()
    }
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        @JvmStatic fun <T> withOutput(output: T) = VideoCapture(output)
    }
}

class PendingRecording internal constructor(private val file: File) {
    /**
     * Unlike CameraX, which sends VideoRecordEvent.Start to the listener once recording begins,
     * this stub sends no event until stop, and then only Finalize.
     */
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        file.parentFile?.mkdirs()
        file.writeText("")
        return Recording(file, executor, listener)
    }
}

class Recording internal constructor(
    private val file: File,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private val startedAt = SystemClock.elapsedRealtime()

    fun stop() {
        val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
        file.appendText((0..seconds).joinToString("") { "second $it\n" })
        executor.execute { listener.accept(VideoRecordEvent.Finalize(file)) }
    }
}

open class VideoRecordEvent internal constructor() {
    class Finalize internal constructor(val file: File) : VideoRecordEvent()
}
