/*
 * Decodes JSON that nests a LiveState object under a session key.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveWrap(val session: LiveState)
