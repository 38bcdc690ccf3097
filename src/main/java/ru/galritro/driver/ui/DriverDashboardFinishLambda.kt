/*
 * Runs the suspending finish callback once in the caller's coroutine.
 */
package ru.galritro.driver.ui

internal suspend fun driverDashboardFinishLambda(onFinish: suspend () -> Unit) {
    onFinish()
}
