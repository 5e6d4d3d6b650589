/*
 * Serializable user record whose name and email default to empty strings when missing.
 */
package ru.rentara.camera.data

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: Int, val name: String = "", val email: String = "")
