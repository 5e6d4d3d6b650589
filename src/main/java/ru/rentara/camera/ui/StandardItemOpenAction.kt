/*
 * Binds one standard item to the open callback, so invoking it opens that item's id.
 */
package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

internal class StandardItemOpenAction(
    private val open: (id: Int) -> Unit,
    private val item: StandardItem,
) : () -> Unit {
    override fun invoke() =
        open(item.id)
}
