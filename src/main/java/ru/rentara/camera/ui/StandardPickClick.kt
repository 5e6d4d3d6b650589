/*
 * A click handler that passes its fixed StandardItem s to onPick on every call.
 */
package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

internal class StandardPickClick(
    private val onPick: (StandardItem) -> Unit,
    private val s: StandardItem,
) : () -> Unit {
    override fun invoke() {
        onPick(s)
    }
}
