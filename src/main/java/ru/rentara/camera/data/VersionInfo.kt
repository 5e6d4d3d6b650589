/*
 * Pairs a version number with optional raw JSON content, null when absent.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class VersionInfo(val no: Int, val content: JsonElement? = null)
