// Stand-in for Firebase common's FirebaseException: the base of the Firebase errors the code reads.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
