/*
 * Copies an auth exception's error code and message into an immutable mapper through from, the
 * only way to create one, then getMessage picks a fixed text for known phone sign-in codes and
 * otherwise returns the copied message.
 */
package com.raven.fieldforce.utils;

import com.google.firebase.auth.FirebaseAuthException;

/**
 * Turns a Firebase Auth error code into a message for the user.
 */
public class FirebaseErrorMapper {

    private final String errorCode;
    private final String defaultMessage;

    private FirebaseErrorMapper(String errorCode, String defaultMessage) {
        this.errorCode = errorCode;
        this.defaultMessage = defaultMessage;
    }

    /**
     * The exception must not be null; its code and message are read once here and the exception
     * itself is not kept.
     */
    public static FirebaseErrorMapper from(FirebaseAuthException exception) {
        return new FirebaseErrorMapper(exception.getErrorCode(), exception.getMessage());
    }

    /**
     * A code with no message of its own gives the exception's message.
     */
    public String getMessage() {
        // A switch on a null String throws NullPointerException, so a missing code returns the
        // fallback first.
        if (errorCode == null) {
            return defaultMessage;
        }
        // Codes match by exact, case-sensitive text: "ERROR_SESSION_EXPIRED" gives the expiry
        // text, while "error_session_expired" falls to default.
        switch (errorCode) {
            case "ERROR_INVALID_PHONE_NUMBER":
                return "The phone number is not valid. Please check the number and the country code.";
            case "ERROR_MISSING_PHONE_NUMBER":
                return "Please insert a phone number.";
            case "ERROR_INVALID_VERIFICATION_CODE":
                return "The SMS code is not valid. Please check it and try again.";
            case "ERROR_MISSING_VERIFICATION_CODE":
                return "Please insert the SMS code.";
            case "ERROR_SESSION_EXPIRED":
                return "The SMS code has expired. Please request a new one.";
            case "ERROR_QUOTA_EXCEEDED":
                return "The SMS limit has been reached. Please try again later.";
            case "ERROR_TOO_MANY_REQUESTS":
                return "Too many attempts from this device. Please try again later.";
            case "ERROR_INVALID_CREDENTIAL":
                return "The verification failed. Please try again.";
            case "ERROR_USER_DISABLED":
                return "This account has been disabled.";
            case "ERROR_NETWORK_REQUEST_FAILED":
                return "Please check your internet connection and try again.";
            // The fallback is the exception's own message and can itself be null.
            default:
                return defaultMessage;
        }
    }
}
