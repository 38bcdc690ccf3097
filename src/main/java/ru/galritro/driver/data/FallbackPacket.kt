/*
 * Turns a driver status or location event into the form-field map sent over a fallback channel.
 * The driver and event data go into a JSON envelope, which is Base64url-encoded without padding
 * into a packet. The packet is signed with HMAC-SHA256 keyed by the token and attached with the
 * event id as a technical JSON field. Output field names come from configuration.fields.
 */
package ru.galritro.driver.data

import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class FallbackPacket(private val json: Json) {
    fun fields(
        event: DriverEvent,
        driver: DriverSession,
        token: String,
        configuration: MobileFallbackConfiguration
    ): Map<String, String> {
        // An unusable configuration stops here with IllegalArgumentException carrying that
        // message, before any encoding.
        require(configuration.isUsable()) { "Резервный канал не настроен" }
        // Any other event type throws IllegalArgumentException.
        require(event.type in setOf("status", "location"))
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val envelope = Envelope(
            driverId = driver.driverId,
            tripId = driver.tripId,
            orgId = driver.orgId,
            driverNumber = driver.number,
            event = event
        )
        val packet = encoder.encodeToString(
            json.encodeToString(Envelope.serializer(), envelope).encodeToByteArray()
        )
        val technical = Technical(
            eventId = event.id,
            packet = packet,
            signature = signature(token, event.id, driver.number, packet)
        )
        // A null or unmatched status falls back to the generic status-change text.
        val eventStatus = DriverStatus.entries.firstOrNull { it.wireValue == event.status }?.title
            ?: "Изменение статуса"
        val eventText = if (event.type == "location") {
            "Геопозиция автомобиля"
        } else {
            // A blank reason is dropped, so only the status title remains; otherwise the two are
            // joined as "Title. reason".
            listOfNotNull(eventStatus, event.reason?.trim()?.takeIf(String::isNotEmpty)).joinToString(". ")
        }
        // Both coordinates must be present. Locale.US keeps a dot separator, so 55.7558 and
        // 37.6173 become "55.755800, 37.617300".
        val location = if (event.lat != null && event.lon != null) {
            "%.6f, %.6f".format(Locale.US, event.lat, event.lon)
        } else {
            "Не передано"
        }
        // getValue throws NoSuchElementException if any of the four keys is missing from
        // configuration.fields. If two keys map to one name, the later entry wins.
        return mapOf(
            configuration.fields.getValue("driver") to driver.number,
            configuration.fields.getValue("event") to eventText,
            configuration.fields.getValue("location") to location,
            configuration.fields.getValue("technical") to
                json.encodeToString(Technical.serializer(), technical)
        )
    }

    @Serializable
    private data class Envelope(
        val v: Int = 1,
        @SerialName("driver_id") val driverId: Int,
        @SerialName("trip_id") val tripId: Int?,
        @SerialName("org_id") val orgId: Int,
        @SerialName("driver_number") val driverNumber: String,
        val event: DriverEvent
    )

    @Serializable
    private data class Technical(
        @SerialName("event_id") val eventId: String,
        val packet: String,
        val signature: String
    )

    companion object {
        fun signature(
            token: String,
            eventId: String,
            driverNumber: String,
            packet: String
        ): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(token.toByteArray(), "HmacSHA256"))
            // The signed message is eventId, driverNumber and packet joined by newlines. The
            // 32-byte MAC becomes 64 lowercase hex characters.
            return mac.doFinal("$eventId\n$driverNumber\n$packet".toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
