package ru.rentara.camera.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class LinkCollector(private val model: LiveViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only linkOn changes; all other UI fields stay as they are.
        model._ui.update { it.copy(linkOn = value) }
    }
}
