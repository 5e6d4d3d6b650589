// Stand-in for CameraX (not served by the registry here): only the members the app calls.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview

/**
 * Shows what the bound camera sees. The stand-in's camera sees a plain generated picture: a
 * lit band that moves down one step every few seconds, warm for the back camera and cool for the
 * front one. Without a bound camera there is no picture.
 */
class PreviewView(context: Context) : View(context) {
    private var camera: CameraSelector? = null

    val surfaceProvider = Preview.SurfaceProvider { camera = it; postInvalidate() }

    /** The current picture, or null while no camera is bound. */
    val bitmap: Bitmap?
        get() = camera?.let { picture(it, SystemClock.elapsedRealtime()) }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, width, height), null) }
    }

    private fun picture(camera: CameraSelector, now: Long): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val band = ((now / STEP_MS) % (H / BAND)).toInt() * BAND
        val lit = if (camera.front) Color.rgb(90, 160, 230) else Color.rgb(230, 170, 60)
        val px = IntArray(W * H) { i ->
            val y = i / W
            if (y in band until band + BAND) lit else Color.rgb(20 + y / 4, 24 + y / 4, 28 + y / 4)
        }
        bmp.setPixels(px, 0, W, 0, 0, W, H)
        return bmp
    }

    private companion object {
        const val W = 320
        const val H = 240
        const val BAND = 40
        const val STEP_MS = 4000L
    }
}
