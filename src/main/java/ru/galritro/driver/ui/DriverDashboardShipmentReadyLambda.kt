package ru.galritro.driver.ui

import androidx.compose.runtime.MutableState
import ru.galritro.driver.data.MobileShipment
import ru.galritro.driver.data.ShipmentHandoffResponse

private suspend fun driverDashboardShipmentReadyLambda(onShipmentReady: suspend (Int) -> ShipmentHandoffResponse?, shipment: MobileShipment, activeHandoff: MutableState<ShipmentHandoffPresentation?>) {
    val response = onShipmentReady(shipment.id)
    // Show the handoff only when the server returned one
    if (response != null) {
        // A null response leaves activeHandoff untouched, so an earlier handoff stays shown.
        activeHandoff.value = ShipmentHandoffPresentation(shipment, response)
    }
}
