/*
 * Serializable request carrying text, a Long time and a nullable recording id and jpeg; three
 * fields get snake_case serial names.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class VoiceReq(
    @SerialName("client_event_id") val eventId: String,
    @SerialName("recording_id")    val recordingId: String?,
    val text: String,
    @SerialName("t_ms") val tMs: Long,
    val jpeg: String?,
)
