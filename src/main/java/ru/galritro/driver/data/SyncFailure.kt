/*
 * Serializable failure entry; detail falls back to null when omitted.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncFailure(
    val id: String,
    val status: Int,
    val detail: String? = null,
)
