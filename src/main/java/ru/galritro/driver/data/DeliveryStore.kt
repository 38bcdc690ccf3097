package ru.galritro.driver.data

/** Хранилище журнала локальной доставки. */
interface DeliveryStore {
    fun readDeliveryJournal(): DeliveryJournal
    /**
     * Takes the whole journal, so events and relay checkpoint travel together.
     */
    fun saveDeliveryJournal(journal: DeliveryJournal)
}
