/*
 * Deserializable response holding the current step name and a list of checks.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkRes(
    @SerialName("current_step") val currentStep: String? = null,
    val checks: List<Check> = emptyList()
)
