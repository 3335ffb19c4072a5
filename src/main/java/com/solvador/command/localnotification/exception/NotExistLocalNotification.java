/*
 * Checked exception holding only a message, with no cause or other fields.
 */
package com.solvador.command.localnotification.exception;

public class NotExistLocalNotification extends Exception {

    public NotExistLocalNotification(String message) {
        super(message);
    }
}
