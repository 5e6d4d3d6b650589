package ru.rentara.camera.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import ru.rentara.camera.live.LiveViewModel

internal class BottomControlsPressHandler(
	private val vm: LiveViewModel,
) {

	// A short tap hands off to tap-listening; a longer hold stops listening on release.
	suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
		// A press while listening only stops it and starts nothing new.
		if (vm.ui.value.listening) {
			vm.stopListening()
			return
		}

		val downAt = SystemClock.uptimeMillis()
		vm.startListening()
		scope.tryAwaitRelease()

		val heldMs = SystemClock.uptimeMillis() - downAt
		// Released before 400 ms counts as a tap; 400 ms or more stops listening.
		if (heldMs < HOLD_THRESHOLD_MS) {
			vm.tapListening()
		} else {
			vm.stopListening()
		}
	}

	private companion object {
		const val HOLD_THRESHOLD_MS = 400L
	}
}
