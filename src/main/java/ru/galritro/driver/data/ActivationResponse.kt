/*
 * Model of the activation reply, mapping snake_case JSON keys onto driver, trip and organisation
 * identifiers plus a token.
 */
package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if a key for a field with no default is missing; trip_id, trip_title and
 * tracking_code fall back to null.
 */
@Serializable
data class ActivationResponse(
    val ok: Boolean,
    @SerialName("driver_id") val driverId: Int,
    @SerialName("trip_id") val tripId: Int? = null,
    @SerialName("org_id") val orgId: Int,
    val number: String,
    @SerialName("trip_title") val tripTitle: String? = null,
    @SerialName("tracking_code") val trackingCode: String? = null,
    val token: String,
)
