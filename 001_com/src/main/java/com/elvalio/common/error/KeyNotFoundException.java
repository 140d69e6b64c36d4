/*
 * A checked exception that holds just a message, so parsing callers must declare or handle it.
 */
package com.elvalio.common.error;

/**
 * Thrown when a message lacks a key it must carry.
 */
public class KeyNotFoundException extends Exception {

    public KeyNotFoundException(String message) {
        super(message);
    }

}
