package ru.rentara.camera.ui

internal class ChatItemContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	/**
	 * Content type comes from the element at p1; invalid indices throw.
	 */
	override fun invoke(p1: Int): Any? = contentType(items[p1])
}
