/*
 * Deserializable question with optional id, step and key point; text defaults to empty.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Question(
    @SerialName("id") val id: String? = null,
    val text: String = "",
    val step: String? = null,
    @SerialName("key_point") val keyPoint: String? = null
)
