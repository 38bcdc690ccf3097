/*
 * Holds the boolean ok flag as a serializable data class.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable

@Serializable data class OkResponse(val ok: Boolean)
