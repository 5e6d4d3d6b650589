/*
 * Decoded voice response, where absent JSON fields take empty defaults and a missing current_step
 * becomes null.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceRes(
    val reply: String = "",
    val marked: List<VoiceMark> = emptyList(),
    @SerialName("current_step") val currentStep: String? = null,
    val checks: List<Check> = emptyList(),
)
