package ru.galritro.driver.ui

class StatusPanelItemsKeyLookup(
    private val key: (kotlin.Any?) -> kotlin.Any?,
    private val items: kotlin.collections.List<kotlin.Any?>
) : (kotlin.Int) -> kotlin.Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: kotlin.Int): kotlin.Any? =
        key(items[index])
}
