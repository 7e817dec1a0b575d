/*
 * Checked exception that ValueCipher.decrypt declares; SecurePreferences then returns the default.
 */
package com.norlelor.preferences;

public class ValidationException extends Exception {

    public ValidationException() {
        super();
    }

    public ValidationException(String msg) {
        super(msg);
    }
}
