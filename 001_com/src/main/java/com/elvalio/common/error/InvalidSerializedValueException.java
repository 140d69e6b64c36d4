/*
 * A checked exception that holds only a message, so callers must catch or declare it.
 */
package com.elvalio.common.error;

/**
 * Thrown when a serialized value does not have the expected form.
 */
public class InvalidSerializedValueException extends Exception {

    public InvalidSerializedValueException(String message) {
        super(message);
    }

}
