/*
 * Serializable chat message; the JSON key created_at fills createdAt, which is null when absent.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMsg(
    val role: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null,
)
