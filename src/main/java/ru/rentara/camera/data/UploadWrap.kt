/*
 * Holds upload details plus an optional job start flag and error text, both null when the input
 * omits them.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadWrap(
    val upload: UploadInfo,
    @SerialName("job_started") val jobStarted: Boolean? = null,
    @SerialName("job_error") val jobError: String? = null,
)
