/*
 * An archive reply; if a field is absent, next_seq defaults to 1 and completed to false.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveReceipt(val ok: Boolean, val next_seq: Int = 1, val completed: Boolean = false)
