/*
 * A key function that returns null for any value passed to it.
 */
package ru.rentara.camera.ui

object StandardPickerNoKey : (Any) -> Any? {
    override fun invoke(value: Any) = null
}
