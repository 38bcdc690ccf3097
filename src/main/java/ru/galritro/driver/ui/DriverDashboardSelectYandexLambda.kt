package ru.galritro.driver.ui

/**
 * The enabled flag is passed unchanged, so true and false both reach the callback.
 */
private suspend fun driverDashboardSelectYandexLambda(onSelectYandexOnly: suspend (Boolean) -> Unit, enabled: Boolean) {
    onSelectYandexOnly(enabled)
}
