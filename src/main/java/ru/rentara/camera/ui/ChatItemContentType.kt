package ru.rentara.camera.ui

internal class ChatItemContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	/**
	 * Content type comes from the element at index; invalid indices throw.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
