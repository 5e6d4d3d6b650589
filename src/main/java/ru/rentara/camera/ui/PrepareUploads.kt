/*
 * Wraps PickedFiles.prepare over the stored context and URIs as a suspend function; the passed
 * coroutine scope goes unused.
 */
package ru.rentara.camera.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import ru.rentara.camera.upload.PickedFiles

class PrepareUploads(
    private val ctx: Context,
    private val uris: List<Uri>,
) : suspend (CoroutineScope) -> PickedFiles.Result {
    override suspend fun invoke(scope: CoroutineScope): PickedFiles.Result =
        PickedFiles.prepare(ctx, uris)
}
