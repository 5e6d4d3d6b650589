/*
 * Obtains the process camera provider by waiting on its future's result.
 */
package ru.rentara.camera.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider

internal class CameraProviderLoader(private val ctx: Context) {

	suspend fun load(): ProcessCameraProvider =
		ProcessCameraProvider.getInstance(ctx).get()
}
