package ru.galritro.driver.data

import kotlinx.serialization.Serializable

/**
 * Очередь исходящих driver-событий и checkpoint доставки локальных точек.
 */
@Serializable
data class DeliveryJournal(
    val events: List<DriverEvent> = emptyList(),
    val relayedIds: Set<String> = emptySet(),
    val lastRelayedLocationAt: String? = null,
    val finishRequested: Boolean = false
)
