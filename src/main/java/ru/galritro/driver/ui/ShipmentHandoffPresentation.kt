package ru.galritro.driver.ui

import ru.galritro.driver.data.MobileShipment
import ru.galritro.driver.data.ShipmentHandoffResponse

/**
 * File-private pairing of a shipment with its handoff response, used only inside this file.
 */
private data class ShipmentHandoffPresentation(
    val shipment: MobileShipment,
    val response: ShipmentHandoffResponse
)
