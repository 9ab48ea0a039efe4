// Stand-in for the Realtime Database's listener error (com.google.firebase.database.DatabaseError).
// The in-memory Store has no server to refuse a read, so it never cancels a listener.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
