package com.solvador.permission;

/**
 * Permission-denied error sent by the permission modules; the code is chosen to differ from the
 * plugin error codes sent beside it.
 */
public enum PermissionError {
    /**
     * The page matches on code 700 and this message, so changing either changes what callers see.
     */
    error(700, "Permission denied.");

    private final int code;
    private final String message;

    private PermissionError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() { return this.code; }

    public final String getMessage() { return this.message; }
}
