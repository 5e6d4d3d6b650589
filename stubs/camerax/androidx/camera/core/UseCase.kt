// Stand-in for CameraX (not served by the registry here): only the members the app calls.
package androidx.camera.core

/** What a bound camera is used for; bindToLifecycle hands it the camera. */
abstract class UseCase {
    internal var camera: CameraSelector? = null
        private set

    /** Hands the use case its camera; null when it is unbound. */
    internal open fun attach(selector: CameraSelector?) { camera = selector }
}
