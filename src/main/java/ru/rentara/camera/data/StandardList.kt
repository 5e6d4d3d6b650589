/*
 * Decodes a list of standard items plus a total; missing keys give an empty list and zero.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable
data class StandardList(
    val standards: List<StandardItem> = emptyList(),
    val total: Int = 0,
)
