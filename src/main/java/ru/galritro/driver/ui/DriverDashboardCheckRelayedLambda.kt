/*
 * Runs the suspending callback once, discarding any value it returns.
 */
package ru.galritro.driver.ui

internal suspend fun driverDashboardCheckRelayedLambda(onSync: suspend () -> Any?) {
    onSync()
}
