package ru.rentara.camera.ui

import ru.rentara.camera.data.StandardItem

class StandardPickerItemKey(
    private val key: (StandardItem) -> Any?,
    private val items: List<StandardItem>,
) : (Int) -> Any? {
    /**
     * Maps an index to that item's key; index must be within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
