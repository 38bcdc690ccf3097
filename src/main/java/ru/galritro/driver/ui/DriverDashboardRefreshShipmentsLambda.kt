package ru.galritro.driver.ui

/**
 * Suspends until onRefreshShipments finishes; an exception from it ends this call too.
 */
private suspend fun driverDashboardRefreshShipmentsLambda(onRefreshShipments: suspend () -> Unit) {
    onRefreshShipments()
}
