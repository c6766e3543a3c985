/*
 * Checked exception for a tracker database or table that could not be set up.
 */
package com.bravelin.tracker.db;

public class DBNotInitializeException extends Exception {

    private static final long serialVersionUID = 5502128780963894350L;

    public DBNotInitializeException(String message) {
        super(message);
    }

}
