/*
 * Exception carrying a numeric code, a message and optional raw JSON error details.
 */
package ru.rentara.camera.data

import kotlinx.serialization.json.JsonElement

class ApiException(
    val code: Int,
    message: String,
    val errors: JsonElement? = null,
) : Exception(message)
