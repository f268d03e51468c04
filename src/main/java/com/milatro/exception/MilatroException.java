/*
 * Unchecked exception carrying only a message.
 */
package com.milatro.exception;

public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
