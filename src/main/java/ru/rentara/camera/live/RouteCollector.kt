package ru.rentara.camera.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Держит активный экран в состоянии. */
private class RouteCollector(private val model: LiveViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The route is read from the router on every emission, not taken from the emitted value.
        model._ui.update { it.copy(visible = value, route = model.router.current) }
    }
}
