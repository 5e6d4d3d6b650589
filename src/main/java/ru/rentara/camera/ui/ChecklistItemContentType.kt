package ru.rentara.camera.ui

internal class ChecklistItemContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	/**
	 * Delegates to contentType with the element at p1; invalid indices throw.
	 */
	override fun invoke(p1: Int): Any? = contentType(items[p1])
}
