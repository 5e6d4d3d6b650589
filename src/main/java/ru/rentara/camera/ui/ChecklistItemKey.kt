package ru.rentara.camera.ui

internal class ChecklistItemKey(
	private val key: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	/**
	 * The key comes from the element at p1, which must exist.
	 */
	override fun invoke(p1: Int): Any? = key(items[p1])
}
