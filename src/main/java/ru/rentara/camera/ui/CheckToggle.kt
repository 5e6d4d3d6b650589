/*
 * Click callback that toggles the captured check through the view model.
 */
package ru.rentara.camera.ui

import ru.rentara.camera.data.Check
import ru.rentara.camera.live.LiveViewModel

internal class CheckToggle(
	private val vm: LiveViewModel,
	private val check: Check,
) : () -> Unit {

	override fun invoke() {
		vm.toggleCheck(check)
	}
}
