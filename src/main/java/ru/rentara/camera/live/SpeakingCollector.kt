package ru.rentara.camera.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpeakingCollector(private val model: LiveViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only speaking changes; all other UI fields stay as they are.
        model._ui.update { it.copy(speaking = value) }
    }
}
