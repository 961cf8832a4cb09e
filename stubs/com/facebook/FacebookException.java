// Stand-in for the Facebook SDK's FacebookException: an error from the Facebook sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {
}
