/*
 * Mirrors tablet link state into the UI state, posting a feed message when the connection flips
 * while running or a new error appears.
 */
package ru.rentara.camera.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.rentara.camera.media.TabletLink

internal class TabletCollector(private val model: LiveViewModel) : FlowCollector<TabletLink.State> {
    override suspend fun emit(value: TabletLink.State) {
        // Read before the update so that changes are compared with the previous state.
        val before = model._ui.value.tablet
        if (value.connected != before.connected && value.running) {
            model.feed(
                if (value.connected) FeedKind.INFO else FeedKind.ERROR,
                if (value.connected) "Планшет подключён" else "Планшет не на связи",
            )
        }
        // A repeated identical error is not posted again.
        value.error?.let { if (it != before.error) model.feed(FeedKind.ERROR, it) }
        model._ui.update { it.copy(tablet = value) }
    }
}
