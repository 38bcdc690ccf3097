/*
 * Groups foreground permission, background permission and the device location switch into one
 * value.
 */
package ru.galritro.driver.ui

internal data class LocationAccessState(
    val foregroundGranted: Boolean,
    val backgroundGranted: Boolean,
    val locationEnabled: Boolean
)
