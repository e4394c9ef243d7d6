/*
 * Unchecked exception with the four standard constructors, so callers can wrap a checked failure
 * or carry a message without declaring it.
 */
package com.torrotix.cm.db.updater;

/**
 * Used to wrap various exceptions.
 */
public class DbUpdaterRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 653034651806868282L;
    
    public DbUpdaterRuntimeException() {
        super();
    }
    
    public DbUpdaterRuntimeException(String message) {
        super(message);
    }

    public DbUpdaterRuntimeException(Throwable cause) {
        super(cause);
    }
    
    public DbUpdaterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
