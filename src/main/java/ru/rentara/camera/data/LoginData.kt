/*
 * Holds a key string and its User as one kotlinx-serializable value.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(val key: String, val user: User)
