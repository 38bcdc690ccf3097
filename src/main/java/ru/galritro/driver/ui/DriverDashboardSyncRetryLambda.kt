package ru.galritro.driver.ui

/**
 * Calls onSync exactly once and discards its result; exceptions propagate unchanged.
 */
private suspend fun driverDashboardSyncRetryLambda(onSync: suspend () -> Any?) {
    onSync()
}
