/*
 * Serializable frame record holding a jpeg string, a millisecond value under key t_ms, and a sharp
 * flag.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Frame(
    val jpeg: String,
    @SerialName("t_ms") val tMs: Long,
    val sharp: Boolean,
)
