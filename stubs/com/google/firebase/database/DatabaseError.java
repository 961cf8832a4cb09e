// Stand-in for the Firebase Realtime Database's DatabaseError: in-memory replacement, see README.
package com.google.firebase.database;

/** The in-memory tree refuses nothing, so no read or write reports one. */
public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
