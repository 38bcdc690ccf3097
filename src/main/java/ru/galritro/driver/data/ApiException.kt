/*
 * Carries an HTTP status with its message; status 401 means an invalid session.
 */
package ru.galritro.driver.data

class ApiException(val status: Int, message: String) : Exception(message) {
    val isInvalidSession: Boolean get() = status == 401
}
