package com.solvador.exception;

/**
 * Checked exception for a file that already exists; it carries only a message.
 */
public class FileExistsException extends Exception {

    public FileExistsException(String message) {
        super(message);
    }
}
