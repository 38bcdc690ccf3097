/*
 * Awaits the suspending sync callback once; its result is dropped.
 */
package ru.galritro.driver.ui

internal suspend fun driverDashboardSyncLambda(onSync: suspend () -> Any?) {
    onSync()
}
