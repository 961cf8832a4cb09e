// Stand-in for the Facebook SDK's FacebookSdk: the SDK's settings.
package com.facebook;

public final class FacebookSdk {

    /** The request codes the Facebook SDK uses start at 0xface, a hundred of them. */
    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private FacebookSdk() {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + 100;
    }
}
