package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

class StandardPickerItemContentType(
    private val contentType: (StandardItem) -> Any?,
    private val items: List<StandardItem>,
) : (Int) -> Any? {
    /**
     * Maps an index to that item's content type; p1 must be within items.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
