/*
 * Serializable record of an operation's name, type, optional risk assessment and blocks, using
 * snake_case keys.
 */
package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty strings, null risk or no blocks.
 */
@Serializable
data class Jis(
    @SerialName("operation_name") val operationName: String = "",
    @SerialName("operation_type") val operationType: String = "",
    @SerialName("risk_assessment") val risk: Risk? = null,
    val blocks: List<JisBlock> = emptyList(),
)
