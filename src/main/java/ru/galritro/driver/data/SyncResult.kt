/*
 * Enumerates seven named sync outcomes, with no data or behavior attached.
 */
package ru.galritro.driver.data

enum class SyncResult {
    DELIVERED,
    QUEUED,
    RELAYED,
    INVALID_SESSION,
    EMPTY,
    FINISHED,
    SESSION_ENDED
}
