package ru.galritro.driver.data

/** One location fix as the adaptive policy sees it; timestampMs is the fix time. */
data class AdaptiveLocationSample(
    val latitude: Double,
    val longitude: Double,
    val timestampMs: Long,
    val accuracyM: Double,
    val gpsSpeedMps: Double? = null,
    val courseDegrees: Double? = null,
    val altitudeM: Double? = null,
)
