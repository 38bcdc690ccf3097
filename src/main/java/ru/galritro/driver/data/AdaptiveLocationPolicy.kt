package ru.galritro.driver.data

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decides which location fixes are published. A fix is sent when it is the first one, when the
 * vehicle has moved far enough from the last sent fix, has turned while moving, or when the
 * interval for the current speed has passed. Fixes that are too inaccurate or older than the last
 * sent one are never sent.
 */
class AdaptiveLocationPolicy {
    private var lastSent: AdaptiveLocationSample? = null
    private var latest: AdaptiveLocationSample? = null

    @Synchronized
    fun reset() {
        lastSent = null
        latest = null
    }

    @Synchronized
    fun evaluate(sample: AdaptiveLocationSample): AdaptiveLocationDecision {
        if (sample.accuracyM > MAX_ACCURACY_M) return AdaptiveLocationDecision(false, "inaccurate")
        val previous = lastSent
        if (previous != null && sample.timestampMs <= previous.timestampMs) {
            return AdaptiveLocationDecision(false, "stale")
        }
        latest = sample
        if (previous == null) return send(sample, "first", sample.gpsSpeedMps)
        val distance = distanceMeters(previous, sample)
        val elapsedSeconds = (sample.timestampMs - previous.timestampMs) / 1000.0
        val speed = sample.gpsSpeedMps ?: (distance / elapsedSeconds)
        val moving = speed >= MOVING_SPEED_MPS
        val reason = when {
            distance >= MIN_DISTANCE_M + min(sample.accuracyM, MAX_ACCURACY_M) -> "distance"
            moving && turned(previous, sample) -> "turn"
            elapsedSeconds >= if (moving) MOVING_INTERVAL_S else STATIONARY_INTERVAL_S -> "interval"
            else -> return AdaptiveLocationDecision(false, null, speed)
        }
        return send(sample, reason, speed)
    }

    /** Sends the latest accepted fix now, for example together with a status change. */
    @Synchronized
    fun forceLatest(reason: String): AdaptiveLocationDecision {
        val sample = latest ?: return AdaptiveLocationDecision(false)
        if (sample == lastSent) return AdaptiveLocationDecision(false, reason, sample.gpsSpeedMps, sample)
        return send(sample, reason, sample.gpsSpeedMps)
    }

    private fun send(sample: AdaptiveLocationSample, reason: String, speed: Double?): AdaptiveLocationDecision {
        lastSent = sample
        return AdaptiveLocationDecision(true, reason, speed, sample)
    }

    private fun turned(previous: AdaptiveLocationSample, sample: AdaptiveLocationSample): Boolean {
        val before = previous.courseDegrees ?: return false
        val after = sample.courseDegrees ?: return false
        val change = abs(after - before) % 360.0
        return min(change, 360.0 - change) >= TURN_DEGREES
    }

    private fun distanceMeters(a: AdaptiveLocationSample, b: AdaptiveLocationSample): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
    }

    private companion object {
        const val MAX_ACCURACY_M = 150.0
        const val MIN_DISTANCE_M = 100.0
        const val MOVING_SPEED_MPS = 2.0
        const val TURN_DEGREES = 30.0
        const val MOVING_INTERVAL_S = 60.0
        const val STATIONARY_INTERVAL_S = 300.0
        const val EARTH_RADIUS_M = 6_371_000.0
    }
}
