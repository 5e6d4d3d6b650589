/*
 * Decoded result of a frame analysis.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so keys missing from the JSON decode to empty strings, empty lists, or
 * a null currentStep.
 */
@Serializable
data class AnalyzeRes(
    val now: String = "",
    val action: String = "",
    val hint: String = "",
    val context: String = "",
    @SerialName("current_step") val currentStep: String? = null,
    val marked: List<String> = emptyList(),
    val checks: List<Check> = emptyList(),
)
