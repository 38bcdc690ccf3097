package ru.galritro.driver.ui

import androidx.compose.runtime.MutableState
import ru.galritro.driver.data.DriverStatus

/**
 * reason is read once per call; later edits to the state are not sent.
 */
private suspend fun driverDashboardStatusLambda(onStatus: suspend (DriverStatus, String) -> Unit, status: DriverStatus, reason: MutableState<String>) {
    onStatus(status, reason.value)
}
