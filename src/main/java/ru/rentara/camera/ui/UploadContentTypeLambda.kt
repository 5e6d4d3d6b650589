/*
 * Maps a list index to the content type of the WorkInfo there.
 */
package ru.rentara.camera.ui

import androidx.work.WorkInfo

class UploadContentTypeLambda(
    private val contentType: (WorkInfo) -> Any?,
    private val items: List<WorkInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
