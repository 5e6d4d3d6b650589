/*
 * Compose effect cleanup that marks the view model inactive once disposed.
 */
package ru.rentara.camera.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.rentara.camera.live.LiveViewModel

internal class ActiveDisposer(private val vm: LiveViewModel) : DisposableEffectResult {

	override fun dispose() {
		vm.active = false
	}
}
