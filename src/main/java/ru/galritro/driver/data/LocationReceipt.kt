/*
 * Serializable server receipt for one sent location, with a user-facing note derived from its
 * flags.
 */
package ru.galritro.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationReceipt(
    val id: String,
    val stored: Boolean = false,
    @SerialName("filter_reason") val filterReason: String? = null,
    val rejected: Boolean = false,
    val quarantined: Boolean = false,
) {
    val note: String?
        get() = when {
            quarantined -> "Координаты доставлены. Сервер проверяет новую позицию — оставьте отслеживание включённым."
            rejected -> "Координаты доставлены, но фильтр GPS не обновил карту. Данные сохранены для диагностики."
            else -> null
        }
}
