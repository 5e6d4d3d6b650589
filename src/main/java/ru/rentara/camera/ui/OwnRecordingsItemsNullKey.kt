/*
 * Key or content-type function that returns null for every value.
 */
package ru.rentara.camera.ui

internal object OwnRecordingsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? =
        null
}
