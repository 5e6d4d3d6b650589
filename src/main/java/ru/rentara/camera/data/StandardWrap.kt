/*
 * Serializable wrapper that holds one StandardFull under the key "standard".
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable
data class StandardWrap(val standard: StandardFull)
