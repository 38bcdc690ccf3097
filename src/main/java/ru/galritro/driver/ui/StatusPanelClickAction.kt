/*
 * Binds one DriverStatus to a callback so that calling this no-argument function reports it.
 */
package ru.galritro.driver.ui

import ru.galritro.driver.data.DriverStatus

internal class StatusPanelClickAction(
    private val onStatus: (DriverStatus) -> Unit,
    private val status: DriverStatus
) : () -> Unit {
    override fun invoke() =
        onStatus(status)
}
