package com.velnenor.getmore.client.util;

/**
 * Exception class for when the state is not right somewhere.
 *
 */
public class StateException extends IllegalStateException {

    /**
     * Because it extends IllegalStateException, this exception is unchecked and does not have to
     * be declared.
     */
    public StateException(String message) {
        super(message);
    }
}
