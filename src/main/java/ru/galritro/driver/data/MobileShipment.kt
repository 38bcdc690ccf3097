/*
 * Holds one shipment decoded from snake_case JSON via kotlinx.serialization and derives a Russian
 * display title and a ready-marking flag from its status string.
 */
package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON, while id, recipientName, status and accessUrl
 * must be present or decoding fails.
 */
@Serializable
data class MobileShipment(
    val id: Int,
    @SerialName("recipient_name") val recipientName: String,
    @SerialName("external_ref") val externalRef: String? = null,
    val status: String,
    val note: String? = null,
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("package_count") val packageCount: Int = 0,
    @SerialName("access_url") val accessUrl: String,
    @SerialName("handoff_active") val handoffActive: Boolean = false,
    @SerialName("handoff_expires_at") val handoffExpiresAt: String? = null
) {
    /**
     * An unlisted status falls through to the raw code, so "returned" would display as "returned".
     */
    val statusTitle: String
        get() = when (status) {
            "received" -> "Получено"
            "problem" -> "Расхождения"
            "ready" -> "К выдаче"
            "partially_received" -> "Частично"
            "cancelled" -> "Отменено"
            "in_transit" -> "В пути"
            "created" -> "Создано"
            else -> status
        }

    /**
     * Only "received" and "cancelled" return false, so any other value, including unknown codes,
     * allows marking.
     */
    val canMarkReady: Boolean
        get() = status !in setOf("received", "cancelled")
}
