/*
 * Turns a per-item content-type function into the index-based form that lazy items expects.
 */
package ru.rentara.camera.ui

internal class OwnRecordingsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
