// Stand-in for the Facebook SDK's CallbackManager: routes activity results to Facebook callbacks.
package com.facebook;

import android.content.Intent;

/**
 * The stand-in's login answers its callback directly (see LoginButton), not through an activity
 * result, so no activity result is a Facebook one here.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
