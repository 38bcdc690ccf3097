/*
 * Declares the suspending network operations a driver client needs, so each implementation
 * supplies the actual transport.
 */
package ru.galritro.driver.data

interface DriverTransport {
    suspend fun health(baseUrl: String): Boolean
    suspend fun sync(baseUrl: String, token: String, events: List<DriverEvent>): SyncResponse
    suspend fun deactivate(baseUrl: String, token: String): OkResponse
    /**
     * Unlike the other calls, this one takes no base URL and returns Unit.
     */
    suspend fun submitFallback(
        event: DriverEvent,
        driver: DriverSession,
        token: String,
        configuration: MobileFallbackConfiguration,
    )
}
