package ru.galritro.driver.data

import kotlinx.serialization.Serializable

/**
 * Local archive anchor for one active/finished trip.
 */
@Serializable
data class TripArchiveState(
    val id: String,
    val baseUrl: String,
    val orgId: Int,
    val driverId: Int,
    val tripId: Int,
    val uploadToken: String,
    val registered: Boolean = false,
    val nextSeq: Int = 1,
    val sealed: Boolean = false,
    val completedAt: String? = null,
    val sessionFingerprint: String? = null
)
