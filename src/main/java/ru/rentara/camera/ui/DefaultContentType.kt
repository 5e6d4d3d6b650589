/*
 * Function object ignoring its argument and always returning null.
 */
package ru.rentara.camera.ui

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
