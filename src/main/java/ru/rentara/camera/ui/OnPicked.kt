/*
 * Moves PickedFiles.prepare onto the IO dispatcher, then, back on the caller's context, stores its
 * result in picked and clears preparing.
 */
package ru.rentara.camera.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rentara.camera.upload.PickedFiles

internal suspend fun onPicked(
    ctx: Context,
    uris: List<Uri>,
    picked: MutableState<PickedFiles.Result?>,
    preparing: MutableState<Boolean>
) {
    // HEIC-перекодирование и копирование — на фоновом потоке
    val result = withContext(Dispatchers.IO) { PickedFiles.prepare(ctx, uris) }
    picked.value = result
    // Cleared only after picked holds the result.
    preparing.value = false
}
