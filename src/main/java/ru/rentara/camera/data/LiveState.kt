/*
 * Models a live session's state decoded from JSON, mapping snake_case keys onto camelCase
 * properties.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below, so only id must be present.
 */
@Serializable
data class LiveState(
    val id: Int,
    @SerialName("standard_id") val standardId: Int? = null,
    val status: String = "active",
    val context: String = "",
    val now: String = "",
    @SerialName("current_step") val currentStep: String? = null,
    @SerialName("recording_id") val recordingId: String? = null,
    val checks: List<Check> = emptyList(),
)
