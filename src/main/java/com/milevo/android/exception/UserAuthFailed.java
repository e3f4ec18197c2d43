/*
 * Unchecked exception that carries only a message, so methods need not declare it.
 */
package com.milevo.android.exception;

public class UserAuthFailed extends RuntimeException {
    public UserAuthFailed(String message) {
        super(message);
    }
}
