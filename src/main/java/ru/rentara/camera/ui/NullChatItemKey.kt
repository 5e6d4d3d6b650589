/*
 * Key function that ignores its argument and returns null for any value.
 */
package ru.rentara.camera.ui

internal data object NullChatItemKey : (Any?) -> Any? {

	override fun invoke(value: Any?): Any? = null
}
