/*
 * Checked exception for a failed analytics request. canRetry tells callers whether resending may
 * succeed; the client sets it false for HTTP 400 and 403.
 */
package com.elnero.analytics.rest;

public class AmplitudeRequestException extends Exception {
    private final boolean canRetry;    
    public AmplitudeRequestException(String message, boolean canRetry) {
        super(message);
        this.canRetry = canRetry;

    }

    public AmplitudeRequestException(String message, Throwable cause, boolean canRetry) {
        super(message, cause);
        this.canRetry = canRetry;
    }

    public boolean canRetry() {
        return canRetry;
    }
}
