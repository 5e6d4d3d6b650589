package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

class StandardPickerItemContentType(
    private val contentType: (StandardItem) -> Any?,
    private val items: List<StandardItem>,
) : (Int) -> Any? {
    /**
     * Maps an index to that item's content type; index must be within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
