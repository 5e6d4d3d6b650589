/*
 * Renders one row of the own-recordings picker. Given an index into the shared item list, it shows
 * a checkbox, the file's modification time and a line with duration and size. A click toggles that
 * file's name in the shared chosen set. That set is a MutableState owned by the dialog that builds
 * this object, so every row writes into the same set. Reading its value here recomposes the row
 * when the selection changes. Rows are matched by file name, so items with equal names show the
 * same checked state.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import ru.rentara.camera.media.Recordings

/**
 * Implements the composable item-content function type directly, so one instance per list can be
 * called for each index inside items(count). The list is untyped and each element is cast when it
 * is used.
 */
internal class OwnRecordingsItemContent(
    private val items: List<*>,
    private val chosen: MutableState<Set<String>>,
    private val stamp: SimpleDateFormat,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything other than Recordings.Item; the
        // dialog passes a List<Recordings.Item>.
        val item = items[index] as Recordings.Item
        // Captured once per composition; both click handlers use this snapshot to decide whether
        // to remove or add the name.
        val checked = item.file.name in chosen.value
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The set is immutable, so a new set is assigned rather than mutated; the
                    // assignment is what makes the state notify readers and recompose the dialog.
                    chosen.value = if (checked) chosen.value - item.file.name
                    else chosen.value + item.file.name
                }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggles exactly like the row click; the new value passed to onCheckedChange is
            // ignored in favour of the captured snapshot.
            Checkbox(
                checked = checked,
                onCheckedChange = {
                    chosen.value = if (checked) chosen.value - item.file.name
                    else chosen.value + item.file.name
                },
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(stamp.format(Date(item.file.lastModified())), fontSize = 15.sp)
                // Null labels are dropped before joining, so a recording with no positive duration
                // shows only its size, e.g. "1:05 · 3.2 МБ" versus just "3.2 МБ".
                Text(
                    listOfNotNull(
                        durationLabel(item.durationMs),
                        sizeLabel(item.file.length()),
                    ).joinToString(" · "),
                    color = muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
