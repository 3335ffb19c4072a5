package com.solvador.command.appcomm;

/**
 * Error codes: 1 unavailable, 2 not exist, 3 invalid parameter, 4 failure, 5 security failure.
 */
public class AppCommException extends Exception {
    private final int errorCode;
    
    public AppCommException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
