// Stand-in for CameraX (not served by the registry here): only the members the app calls.
package androidx.camera.core

/** Shows the camera's picture on a surface provider (the stand-in's PreviewView). */
class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onCameraChanged(camera: CameraSelector?)
    }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
        provider?.onCameraChanged(camera)
    }

    override fun attach(selector: CameraSelector?) {
        super.attach(selector)
        provider?.onCameraChanged(selector)
    }

    class Builder {
        fun build() = Preview()
    }
}
