package ru.rentara.camera.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.rentara.camera.data.StandardItem
import ru.rentara.camera.live.LiveUi

/**
 * «Свободный режим» в списке стандартов. Активен, когда стандарт не выбран;
 * клик передаёт в [onPick] значение null.
 */
internal class StandardPickerFreeModeContent(
    private val ui: LiveUi,
    private val onPick: (StandardItem?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Computed from ui.standard on each composition, so picking any standard turns this row
        // off.
        val active = ui.standard == null
        PickRow(
            title = "Свободный режим",
            subtitle = "Подсказки без стандарта",
            active = active,
            onClick = { onPick(null) },
        )
    }
}
