package ru.rentara.camera.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the player when the effect leaves composition. */
class PlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * A released ExoPlayer cannot play again, so re-entry needs a new instance.
     */
    override fun dispose() { player.release() }
}
