/*
 * Checked exception holding only a message, with no cause or other fields.
 */
package com.solvador.command.localnotification.exception;

public class IllegalParamException extends Exception {

    public IllegalParamException(String message) {
        super(message);
    }
}
