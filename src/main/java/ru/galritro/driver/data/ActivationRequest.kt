/*
 * Serializable body pairing an activation code with a device name; request_id is optional and
 * defaults to null.
 */
package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequest(
    val code: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("request_id") val requestId: String? = null,
)
