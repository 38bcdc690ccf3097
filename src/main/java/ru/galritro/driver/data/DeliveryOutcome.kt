package ru.galritro.driver.data

/** Итог попытки доставки: результат, подтверждённые события, ошибка и признак активного fallback. */
data class DeliveryOutcome(
    val result: SyncResult,
    val confirmed: List<DriverEvent> = emptyList(),
    val error: Exception? = null,
    val fallbackActive: Boolean = false
)
