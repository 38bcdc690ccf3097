/*
 * Reads and saves a DeliveryJournal, leaving where it is kept to implementations.
 */
package ru.galritro.driver.data;

public interface DeliveryStore {
	DeliveryJournal readDeliveryJournal();

	void saveDeliveryJournal(DeliveryJournal journal);
}
