package ru.rentara.camera.data

import kotlinx.serialization.Serializable

/**
 * One source file of a standard (video, photo, document); every field defaults when absent.
 */
@Serializable
data class SourceInfo(
    val type: String = "",
    val url: String? = null,
    val status: String = "",
    val error: String? = null,
)
