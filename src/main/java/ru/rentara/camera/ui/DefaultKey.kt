/*
 * Function object that discards its argument and always returns null.
 */
package ru.rentara.camera.ui

object DefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
