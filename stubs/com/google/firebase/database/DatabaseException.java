// Stand-in for the Firebase Realtime Database's DatabaseException: in-memory replacement, see README.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
