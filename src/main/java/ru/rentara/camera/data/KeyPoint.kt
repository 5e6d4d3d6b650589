/*
 * Holds one key point as plain serializable text fields.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class KeyPoint(
    val id: String = "",
    val category: String = "",
    val text: String = "",
    val status: String = "",
    val reason: String = "",
)
