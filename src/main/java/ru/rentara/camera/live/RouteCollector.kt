package ru.rentara.camera.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Наличие гарнитуры и активный выход звука. */
internal class RouteCollector(private val model: LiveViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The output is read from the router on every emission, not taken from the emitted value.
        model._ui.update { it.copy(headsetAvailable = value, audioOut = model.router.current) }
    }
}
