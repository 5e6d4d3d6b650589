/*
 * Maps a list index to its item's key for index-based lazy items.
 */
package ru.rentara.camera.ui

internal class OwnRecordingsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
