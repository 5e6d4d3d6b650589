package ru.rentara.camera.ui

import androidx.compose.runtime.MutableIntState
import ru.rentara.camera.TwiApp

/**
 * Requests a retry, ignoring any failure, then bumps the tick.
 */
internal suspend fun retryAndBump(app: TwiApp, id: Int, tick: MutableIntState) {
    runCatching { app.api.retry(id) }
    // Runs even when retry throws, since the result is discarded.
    tick.intValue = tick.intValue + 1
}
