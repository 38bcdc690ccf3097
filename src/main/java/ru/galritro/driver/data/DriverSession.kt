/*
 * Serializable driver session record: driverId, orgId and number are required, while the
 * trip-related fields default to null.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class DriverSession(
    val driverId: Int,
    val tripId: Int? = null,
    val orgId: Int,
    val number: String,
    val tripTitle: String? = null,
    val trackingCode: String? = null,
)
