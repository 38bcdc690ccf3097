/*
 * Immutable snapshot of the driver screen's state; every field has a default, so a bare instance
 * means no session and nothing running, and updates are made with copy.
 */
package ru.galritro.driver.data

import java.time.Instant

/**
 * Data-class equality compares every constructor field, including the shipments list.
 */
data class DriverUiState(
    val baseUrl: String = "https://fleet-portal.example",
    val session: DriverSession? = null,
    val trackingEnabled: Boolean = false,
    val serviceRunning: Boolean = false,
    val appState: String = "active",
    val busy: Boolean = false,
    val queuedEvents: Int = 0,
    val relayedEvents: Int = 0,
    val fallbackActive: Boolean = false,
    val forceYandexOnly: Boolean = false,
    val changingDeliveryChannel: Boolean = false,
    val disclosure: String? = null,
    val finishPending: Boolean = false,
    val status: DriverStatus? = null,
    val lastLocationAt: Instant? = null,
    val lastHeartbeatAt: Instant? = null,
    val lastSyncAt: Instant? = null,
    val latestAccuracy: Float? = null,
    val shipments: List<MobileShipment> = emptyList(),
    val loadingShipments: Boolean = false,
    val lastMessage: String? = null,
    val error: String? = null,
    val notice: String? = null,
) {
    /**
     * Computed on each read from session, so it can never disagree with it: copying with session =
     * null makes it false.
     */
    val isActivated: Boolean get() = session != null
}
