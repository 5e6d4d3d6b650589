/*
 * Serializable record of an upload's state, with its size, amount received, status string and
 * client-side id.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because standardId defaults to null, payloads without standard_id still decode.
 */
@Serializable
data class UploadInfo(
    val id: Int,
    @SerialName("client_upload_id") val clientUploadId: String,
    val size: Long,
    val received: Long,
    val status: String,
    @SerialName("standard_id") val standardId: Int? = null,
)
