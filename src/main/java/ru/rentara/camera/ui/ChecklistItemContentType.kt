package ru.rentara.camera.ui

internal class ChecklistItemContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	/**
	 * Delegates to contentType with the element at index; invalid indices throw.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
