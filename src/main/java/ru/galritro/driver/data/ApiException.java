/*
 * Carries a numeric status code with the message, and isInvalidSession is true only for status
 * 401.
 */
package ru.galritro.driver.data;

public final class ApiException extends Exception {
    public static final int $stable = 8;
    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }

    public final boolean isInvalidSession() {
        return status == 401;
    }
}
