/*
 * Serializable sync reply; absent accepted or failed lists decode as empty lists.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val ok: Boolean,
    val accepted: List<String> = emptyList(),
    val failed: List<SyncFailure> = emptyList()
)
