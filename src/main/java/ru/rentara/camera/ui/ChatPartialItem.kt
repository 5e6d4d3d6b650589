/*
 * Draws the in-progress speech bubble as pending and partial, at most bubbleMax wide, showing the
 * partial text or, when that is blank or empty, a fixed placeholder.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import ru.rentara.camera.live.LiveUi

internal class ChatPartialItem(
	private val ui: LiveUi,
	private val bubbleMax: Dp,
) {

	@Composable
	operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyItemScope) {
		Bubble(
			text = ui.partial.ifBlank { "Слушаю…" },
			isPending = true,
			bubbleMaxWidth = bubbleMax,
			isPartial = true,
		)
	}
}
