/*
 * Serializable check item; any JSON field left out takes its default, so status starts as pending.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * done is a getter with no backing field, so it is not serialized; it is true only when status is
 * exactly done.
 */
@Serializable
data class Check(
    val id: String,
    val block: String = "",
    val title: String = "",
    val status: String = "pending",
    val by: String? = null,
    val confidence: Double? = null,
    @SerialName("waiting_confirm") val waitingConfirm: Boolean = false,
) { val done get() = status == "done" }
