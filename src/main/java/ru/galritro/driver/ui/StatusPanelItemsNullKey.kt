package ru.galritro.driver.ui

// Default key provider for lazy list items: no stable key
object StatusPanelItemsNullKey : (Any?) -> Nothing? {
    /**
     * The item is ignored; every call returns null, whatever is passed in.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
