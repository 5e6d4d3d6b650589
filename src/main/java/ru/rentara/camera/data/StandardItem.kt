/*
 * Describes one standard entry decoded from JSON by kotlinx.serialization.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs id, title and status; absent other keys become false or null.
 */
@Serializable
data class StandardItem(
    val id: Int,
    val title: String,
    val status: String,
    @SerialName("has_version") val hasVersion: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("job_status") val jobStatus: String? = null,
)
