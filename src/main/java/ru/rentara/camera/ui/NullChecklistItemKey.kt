/*
 * Key function that ignores its argument and always yields null.
 */
package ru.rentara.camera.ui

internal data object NullChecklistItemKey : (Any?) -> Any? {

	override fun invoke(value: Any?): Any? = null
}
