/*
 * Renders the WorkInfo at the given index through UploadRow, forwarding the open callback; the
 * lazy item scope is unused.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.work.WorkInfo

class UploadItemContent(
    private val items: List<WorkInfo>,
    private val open: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        UploadRow(items[index], open)
    }
}
