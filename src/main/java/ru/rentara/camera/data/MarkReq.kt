/*
 * Records whether one step is done, with its ids and time value.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields serialize under snake_case names, and recording_id may be null.
 */
@Serializable
data class MarkReq(
    @SerialName("client_event_id") val eventId: String,
    @SerialName("recording_id") val recordingId: String?,
    @SerialName("step_id") val stepId: String,
    val done: Boolean,
    @SerialName("t_ms") val tMs: Long
)
