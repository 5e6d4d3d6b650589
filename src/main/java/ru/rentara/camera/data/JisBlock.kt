/*
 * Named block of ordered steps; defaults let decoding succeed when fields are absent.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JisBlock(
    val id: String = "",
    @SerialName("block_name") val name: String = "",
    val steps: List<JisStep> = emptyList()
)
