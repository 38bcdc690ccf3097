package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One queued driver event, sent in `POST /api/mobile/sync`. ts is the ISO-8601 time of the event;
 * location fields are set only for location events.
 */
@Serializable
data class DriverEvent(
    val id: String,
    val type: String,
    val ts: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val status: String? = null,
    val reason: String? = null,
    @SerialName("app_state") val appState: String? = null,
    @SerialName("tracking_enabled") val trackingEnabled: Boolean = false,
    val battery: Double? = null,
    @SerialName("battery_state") val batteryState: String? = null,
    val network: String? = null,
    val accuracy: Double? = null,
    val speed: Double? = null,
    val course: Double? = null,
    val altitude: Double? = null,
    @SerialName("location_reason") val locationReason: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("device_model") val deviceModel: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("queued_events") val queuedEvents: Int = 0,
)
