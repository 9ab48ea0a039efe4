// Stand-in for the Realtime Database's error (com.google.firebase.database.DatabaseException): thrown
// for bad paths and for values that can't be converted to the asked type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
