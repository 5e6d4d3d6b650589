/*
 * Compose effect cleanup for the camera preview: it clears the view model's frame provider, then
 * unbinds every camera use case and ignores any failure.
 */
package ru.rentara.camera.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import ru.rentara.camera.live.LiveViewModel

internal class CameraPreviewDisposer(
	private val vm: LiveViewModel,
	private val ctx: Context,
) : DisposableEffectResult {

	override fun dispose() {
		vm.frameProvider = null
		runCatching { ProcessCameraProvider.getInstance(ctx).get().unbindAll() }
	}
}
