/*
 * Lazy-list item renderer that draws the feed entry at index i as a row capped at bubbleMax;
 * out-of-range indices throw.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import ru.rentara.camera.live.FeedItem

internal class ChatFeedItem(
	private val items: List<FeedItem>,
	private val bubbleMax: Dp,
) {

	@Composable
	operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, i: Int) {
		FeedRow(items[i], bubbleMax)
	}
}
