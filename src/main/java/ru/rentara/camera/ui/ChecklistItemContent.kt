/*
 * Renders one checklist row of a lazy list from the Check at the given index. The check's done and
 * waitingConfirm flags pick the icon, tint, title colour and subtitle. A click on the row runs a
 * CheckToggle built from vm and that check.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.rentara.camera.data.Check
import ru.rentara.camera.live.LiveViewModel

/**
 * Один пункт чек-листа на лайв-экране. Клик по строке обрабатывает [CheckToggle].
 */
internal class ChecklistItemContent(
    private val items: List<Check>,
    private val vm: LiveViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, because the list lookup throws for any other value.
        val c = items[index]
        // The clip comes before clickable, so the click area follows the rounded corners. The
        // remember keyed on vm and c keeps one CheckToggle across recompositions until either of
        // them changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember(vm, c) { CheckToggle(vm, c) })
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (c.done) Icons.Filled.CheckCircle
                else Icons.Filled.RadioButtonUnchecked,
                null,
                // Отмеченные — цветом ok, «замечено, ждём подтверждения» — accent,
                // остальные — приглушённым.
                tint = when {
                    // done is tested first, so a check that is both done and waitingConfirm gets
                    // the ok tint.
                    c.done -> ok
                    c.waitingConfirm -> accent
                    else -> muted
                },
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icon and the 12 dp
            // spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    c.title,
                    color = if (c.done) muted else Color.White,
                    fontSize = 15.sp,
                )
                // The branch order matters: done with by "auto" gives the video text, any other
                // done gives the manual text, then waitingConfirm, and otherwise the check's
                // block. For example, done=false and waitingConfirm=true gives the waiting text.
                val sub =
                    if (c.done && c.by == "auto") "отмечено по видео"
                    else if (c.done) "отмечено вручную"
                    else if (c.waitingConfirm) "замечено, ждём подтверждения"
                    else c.block
                // When the block is blank, the second Text is skipped and the row shows only the
                // title.
                if (sub.isNotBlank()) {
                    Text(sub, color = muted, fontSize = 12.sp)
                }
            }
        }
    }
}
