package ru.rentara.camera.data

import kotlinx.serialization.json.Json

/**
 * Extra server fields are ignored; a null sent for a defaulted non-null field takes the default.
 */
val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}
