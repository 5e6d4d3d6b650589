// Stand-in for CameraX (not served by the registry here): only the members the app calls.
package androidx.camera.core

/** Which camera of the device to use. */
class CameraSelector private constructor(val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
    }
}
