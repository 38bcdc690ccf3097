/*
 * Models a serializable shipment handoff record; @SerialName maps snake_case JSON keys, and both
 * timestamps stay unparsed strings.
 */
package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShipmentHandoffResponse(
    @SerialName("shipment_id") val shipmentId: Int,
    val status: String,
    val pin: String,
    @SerialName("started_at") val startedAt: String,
    @SerialName("expires_at") val expiresAt: String,
)
