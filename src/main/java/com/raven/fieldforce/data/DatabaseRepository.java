/*
 * Reads and writes app data in the Realtime Database from one root reference, building each path
 * with child() on every call. Each read attaches a single-value listener, turns the snapshot into
 * plain objects and hands them to its own callback interface, skipping the report when the
 * callback is null. The two writes attach no completion listener, so their outcome is never
 * reported back. saveTeamAdmin and getTeamAdmins meet at the same teamAdmins node, relying on
 * Member and TeamAdmin both holding user and designationName.
 */
package com.raven.fieldforce.data;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Member;
import com.raven.fieldforce.models.TeamAdmin;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback-based wrapper around the Realtime Database. The paths it uses:
 * <ul>
 * <li>appInfo/updateVersion and appInfo/mandatoryVersion: the versionCodes of the latest and of
 * the oldest allowed release (numbers; a missing one counts as -1, "never set");</li>
 * <li>users/{uid}/passcode: the signed-in user's app passcode (next to the fcmToken that
 * MyFbMessagingService writes there);</li>
 * <li>organizations/{organizationId}/designations/{designationId}: {Designation fields};</li>
 * <li>organizations/{organizationId}/teams/{teamId}/teamAdmins/{userId}: {user: {User fields},
 * designationName}.</li>
 * </ul>
 */
public class DatabaseRepository {

    /**
     * The database root; no other state is kept between calls, so one repository can serve any
     * number of requests.
     */
    private final DatabaseReference database;

    public DatabaseRepository() {
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Reads the app's version config and stores it with PreferenceStore.setAppVersions, where
     * InitialActivity.decideNextScreen reads it: index 0 the update version, index 1 the mandatory
     * one.
     */
    public void checkForUpdate(final UpdateCallback callback) {
        // A single-value read fires once and then detaches, so later edits to appInfo call
        // nothing; a fresh check needs a new call.
        database.child("appInfo").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Stored before the callback runs, so onSuccess can rely on the new values.
                // Example: appInfo holding only updateVersion 42 stores 42 and -1.
                PreferenceStore.setAppVersions(readVersion(snapshot, "updateVersion"),
                        readVersion(snapshot, "mandatoryVersion"));
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (callback != null) {
                    // On failure PreferenceStore is left untouched, so the versions from the last
                    // successful check stay in place.
                    callback.onFailure(error);
                }
            }
        });
    }

    private static long readVersion(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Any Number is accepted and truncated by longValue, so 42.0 and 42.7 both give 42; a
        // string such as "42", or a missing child, gives -1.
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    /**
     * Stores the passcode under the signed-in user. Without a signed-in user there is nowhere to
     * store it, and nothing is written.
     */
    public void updatePasscode(String passcode) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Checked at call time; signing in later does not replay the write.
        if (firebaseUser == null) {
            return;
        }
        HashMap<String, Object> update = new HashMap<>();
        update.put("passcode", passcode);
        // updateChildren replaces only passcode, keeping fcmToken and any other children of
        // users/{uid}, which setValue on that node would wipe.
        database.child("users").child(firebaseUser.getUid()).updateChildren(update);
    }

    public void getTeamAdmins(String organizationId, String teamId, final TeamAdminsCallback callback) {
        database.child("organizations").child(organizationId)
                .child("teams").child(teamId)
                .child("teamAdmins")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing or empty teamAdmins node gives an empty list, which still goes
                        // to onSuccess rather than onError.
                        ArrayList<TeamAdmin> admins = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            TeamAdmin admin = new TeamAdmin();
                            // A child without user yields a null user, and the admin is still
                            // added, so the list can hold admins with a null user.
                            admin.user = child.child("user").getValue(User.class);
                            admin.designationName = child.child("designationName").getValue(String.class);
                            admins.add(admin);
                        }
                        if (callback != null) {
                            callback.onSuccess(admins);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        if (callback != null) {
                            // Unlike UpdateCallback, the error is passed split into its code and
                            // its message.
                            callback.onError(error.getCode(), error.getMessage());
                        }
                    }
                });
    }

    /** Writes the member under the team's teamAdmins, where getTeamAdmins reads it. */
    public void saveTeamAdmin(String organizationId, String teamId, Member member) {
        // Keyed by member.user.userId, so saving the same user twice overwrites the one entry, and
        // a null user throws before anything is written. setValue replaces whatever was at that
        // key.
        database.child("organizations").child(organizationId)
                .child("teams").child(teamId)
                .child("teamAdmins").child(member.user.userId)
                .setValue(member);
    }

    public void getDesignations(String organizationId, final DesignationsCallback callback) {
        database.child("organizations").child(organizationId)
                .child("designations")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        ArrayList<Designation> designations = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // Each child is mapped by field name; designationId comes from the
                            // stored field, not from the child's key.
                            designations.add(child.getValue(Designation.class));
                        }
                        if (callback != null) {
                            callback.onSuccess(designations);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        if (callback != null) {
                            callback.onError(error.getCode(), error.getMessage());
                        }
                    }
                });
    }

    public interface UpdateCallback {
        void onSuccess();

        void onFailure(DatabaseError error);
    }

    public interface TeamAdminsCallback {
        void onError(int code, String error);

        void onSuccess(ArrayList<TeamAdmin> admins);
    }

    public interface DesignationsCallback {
        void onError(int code, String error);

        void onSuccess(ArrayList<Designation> designations);
    }
}
