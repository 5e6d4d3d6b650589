package ru.rentara.camera.ui

internal class ChecklistItemKey(
	private val key: (Any) -> Any?,
	private val items: List<Any>,
) : (Int) -> Any? {

	/**
	 * The key comes from the element at index, which must exist.
	 */
	override fun invoke(index: Int): Any? = key(items[index])
}
