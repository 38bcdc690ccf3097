/*
 * Wraps DriverEvent values so they serialize as one events list.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    val events: List<DriverEvent>,
)
