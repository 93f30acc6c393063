/*
 * Checked exception for calls made before the SDK is set up; the default message says so.
 */
package com.moe.pushlibrary.exceptions;

public class NotInitializedException extends Exception {

    public NotInitializedException() {
        super("SDK is not initialized");

    }

    public NotInitializedException(String detailMessage) {
        super(detailMessage);

    }
}
