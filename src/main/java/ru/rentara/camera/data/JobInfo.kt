/*
 * Serializable job record whose status string decides whether the job is active.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable
data class JobInfo(
    val id: Int,
    val type: String,
    val status: String,
    val progress: String? = null,
    val error: String? = null,
) {
    /**
     * Case-sensitive match; any other status counts as inactive.
     */
    val active: Boolean get() = status == "queued" || status == "running"
}
