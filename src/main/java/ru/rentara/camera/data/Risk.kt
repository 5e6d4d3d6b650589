package ru.rentara.camera.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Risk assessment of a standard; a missing score stays null and shows as "—".
 */
@Serializable
data class Risk(
    @SerialName("risk_class") val riskClass: String? = null,
    val a: Int? = null,
    val b: Int? = null,
    val c: Int? = null,
    val rpn: Int? = null,
    val natures: List<RiskNature> = emptyList(),
)

/** One kind of harm: what it is, what follows from it and who is affected. */
@Serializable
data class RiskNature(
    val type: String = "",
    val consequence: String = "",
    val affected: String = "",
)
