package ru.rentara.camera.ui

/**
 * Returns null for every element, so no key is supplied.
 */
internal object OwnRecordingsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}
