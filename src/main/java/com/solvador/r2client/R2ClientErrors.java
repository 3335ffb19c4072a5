/*
 * Gives each client-side error a fixed numeric code and message, read through getCode and
 * getMessage: 100s for connection, command and protocol, 200s for file writes and removals, 300
 * internal, and 400 for a canceled reflect.
 */
package com.solvador.r2client;

/**
 * R2 client error codes; chosen to differ from the literal codes R2DeviceEngine sends (101-104, 202).
 */
public enum R2ClientErrors {
    R2_CONNECTION_ERROR(100, "Connection error."),
    R2_COMMAND_ERROR(105, "Undefined command."),
    R2_PROTOCOL_ERROR(106, "Protocol error."),
    R2_FILE_WRITE_ERROR(201, "File write error."),
    R2_FILE_REMOVE_ERROR(203, "File remove error."),
    R2_INTERNAL_ERROR(300, "Internal error."),
    R2_CANCEL_ERROR(400, "Reflect canceled.");

    private final int code;
    private final String message;

    R2ClientErrors(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() { return this.code; }

    public final String getMessage() { return this.message; }
}
