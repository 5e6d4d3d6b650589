/*
 * Maps a list index to the key of its WorkInfo.
 */
package ru.rentara.camera.ui

import androidx.work.WorkInfo

class UploadKeyLambda(
    private val key: (WorkInfo) -> Any,
    private val items: List<WorkInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
