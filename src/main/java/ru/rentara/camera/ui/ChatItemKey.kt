/*
 * Turns a list index into a key by applying key to that element.
 */
package ru.rentara.camera.ui

internal class ChatItemKey(
	private val key: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	override fun invoke(index: Int): Any? = key(items[index])
}
