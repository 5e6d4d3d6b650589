/*
 * Renders one row of a lazy list of StandardItem entries. The row is a clickable column with the
 * title and a status line holding the status text and a shortened creation time, followed by a
 * divider. The index picks the item from the stored list, and a click hands that same item to the
 * open callback.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.rentara.camera.data.StandardItem

class StandardItemContent(
    private val items: List<StandardItem>,
    private val open: (StandardItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val d = items[index]
        // A processing job state takes precedence over the item's own status.
        val (statusText, statusColor) = when {
            // Job statuses other than these four, including null, fall through to statusLabel for
            // the item's own status.
            d.jobStatus == "failed" || d.jobStatus == "unknown" ->
                "ошибка обработки" to danger
            d.jobStatus == "queued" || d.jobStatus == "running" ->
                "обрабатывается" to accent
            else -> statusLabel(d.status)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open(d) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(d.title, fontSize = 16.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(statusText, color = statusColor, fontSize = 12.sp)
                // A null createdAt shows as empty text; take(16) keeps at most sixteen characters,
                // so a 25-character timestamp is cut to its first 16.
                Text((d.createdAt ?: "").take(16), color = muted, fontSize = 12.sp)
            }
        }
        HorizontalDivider(color = panel)
    }
}
