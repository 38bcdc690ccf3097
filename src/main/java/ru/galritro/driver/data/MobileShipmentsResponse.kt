/*
 * Wraps a list of shipments; a missing trip_id decodes to null and missing items to an empty list.
 */
package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileShipmentsResponse(
    @SerialName("trip_id") val tripId: Int? = null,
    val items: List<MobileShipment> = emptyList(),
)
