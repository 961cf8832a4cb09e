/*
 * Swaps a fragment into a container view with fade animations for enter, exit and the matching
 * back-stack pops. The four-argument form always adds the transaction to the back stack under tag.
 * A null manager or fragment throws before any transaction starts. commit() schedules the change
 * rather than running it, and it must happen before the host's state is saved.
 */
package com.raven.fieldforce.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Preconditions;

public class FragmentUtils {

    public static void replaceFragment(FragmentManager fragmentManager,
                                       Fragment fragment, int frameId,
                                       String tag) {
        replaceFragment(fragmentManager, fragment, frameId, tag, true);
    }

    public static void replaceFragment(FragmentManager fragmentManager,
                                       Fragment fragment, int frameId,
                                       String tag, boolean addToBackStack) {
        Preconditions.checkNotNull(fragmentManager);
        Preconditions.checkNotNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);

        transaction.replace(frameId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
