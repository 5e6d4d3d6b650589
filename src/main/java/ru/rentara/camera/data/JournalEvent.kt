package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Journal event; the payload is kept as raw JSON.
@Serializable
data class JournalEvent(
    @SerialName("client_event_id") val eventId: String,
    val type: String,
    @SerialName("recording_id") val recordingId: String? = null,
    @SerialName("t_ms") val tMs: Long? = null,
    @SerialName("step_id") val stepId: String? = null,
    val payload: JsonElement? = null,
)
