package ru.rentara.camera.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HeadsetNameCollector(private val model: LiveViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each headset name replaces the previous one; the other fields are kept.
        model._ui.update { it.copy(headsetName = value) }
    }
}
