/*
 * Request payload for frame analysis; the two ids serialize under snake_case keys, and recordingId
 * may be null.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeReq(
    @SerialName("client_event_id") val eventId: String,
    @SerialName("recording_id") val recordingId: String?,
    val frames: List<Frame>,
)
