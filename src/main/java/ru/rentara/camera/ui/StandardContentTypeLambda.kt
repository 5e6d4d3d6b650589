/*
 * Maps a list index to its StandardItem's content type using the supplied function.
 */
package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

class StandardContentTypeLambda(
    private val contentType: (StandardItem) -> Any?,
    private val items: List<StandardItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
