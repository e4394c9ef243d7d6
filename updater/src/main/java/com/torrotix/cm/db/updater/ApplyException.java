package com.torrotix.cm.db.updater;

/**
 * Thrown when an action of a change cannot be applied.
 */
public class ApplyException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplyException(String message) {
        super(message);
    }

    public ApplyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplyException(Throwable cause) {
        super(cause);
    }
}
