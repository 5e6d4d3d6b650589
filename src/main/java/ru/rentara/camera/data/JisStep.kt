/*
 * One step within a block, with its key points; absent fields decode to defaults, riskLight to
 * null.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JisStep(
    val id: String = "",
    val step: String = "",
    @SerialName("risk_light") val riskLight: String? = null,
    @SerialName("key_points") val keyPoints: List<KeyPoint> = emptyList()
)
