// Stand-in for CameraX (not served by the registry here): only the members the app calls.
// The device's camera is not rebuilt: binding hands the use cases a camera that shows a plain
// generated picture (see PreviewView) and records a plain file (see Recorder).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        for (useCase in useCases) {
            useCase.attach(selector)
            bound += useCase
        }
    }

    fun unbindAll() {
        for (useCase in bound) useCase.attach(null)
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
