/*
 * Records whether to send a location fix, plus optional supporting details.
 */
package ru.galritro.driver.data

data class AdaptiveLocationDecision(
    val shouldSend: Boolean,
    val reason: String? = null,
    val speedMps: Double? = null,
    val sample: AdaptiveLocationSample? = null,
)
