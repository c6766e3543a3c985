/*
 * Checked exception raised when the database helper or its tables cannot be set up.
 */
package com.bravelin.db;

public class DBNotInitializeException extends Exception {

	private static final long serialVersionUID = 5502128780973894350L;

	public DBNotInitializeException(String message) {
        super(message);
    }
}
