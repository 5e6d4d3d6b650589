/*
 * Maps a list index to the key of the StandardItem at that index.
 */
package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

class StandardKeyLambda(
    private val key: (StandardItem) -> Any,
    private val items: List<StandardItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
