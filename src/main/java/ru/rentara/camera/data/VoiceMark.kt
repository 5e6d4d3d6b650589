/*
 * Serializable record pairing a string id with a done flag.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable data class VoiceMark(val id: String, val done: Boolean)
