package com.solvador.exception;

public class MXPCreCommonException extends Exception {

    /**
     * One constructor wraps a cause; the other keeps only a message.
     */
    public MXPCreCommonException(Throwable cause) {
        super(cause);
    }

    public MXPCreCommonException(String message) {
        super(message);
    }
}
