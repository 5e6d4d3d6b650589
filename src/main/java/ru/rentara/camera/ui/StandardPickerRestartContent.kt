/*
 * Renders the restart entry as a PickRow with active fixed to false, so it ignores the current
 * selection. Its click calls onRestart directly.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Пункт «Начать заново» в списке стандартов, отделённый от остальных линией.
 */
internal class StandardPickerRestartContent(
    private val onRestart: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        PickRow(
            title = "Начать заново",
            subtitle = "Очистить разговор и отметки шагов",
            active = false,
            onClick = onRestart,
        )
        // The divider is emitted after the row, so it draws below it with 4 dp of padding above
        // and below.
        HorizontalDivider(
            Modifier.padding(vertical = 4.dp),
            color = Color(0xFF2A333B),
        )
    }
}
