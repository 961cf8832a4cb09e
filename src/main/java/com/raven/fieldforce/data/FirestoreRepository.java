/*
 * Reads and writes the app's Firestore data for organizations, teams, users, designations, member
 * requests, attendance records and holidays, and returns results through the callback interfaces
 * declared at the end. Most public methods first require a signed-in FirebaseAuth user, then run
 * one query or write, often a WriteBatch so that linked documents change together. On failure they
 * pass the exception message to the callback and to ErrorLogger under a tag. Private loaders fold
 * query snapshots into maps keyed by user, team or day, pairing each person's earliest and latest
 * record as check-in and check-out. Some reads also refresh static state in HomeActivity and
 * HomeFragment and the user kept by PreferenceStore.
 */
package com.raven.fieldforce.data;

import android.net.Uri;
import android.os.Build;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.app.MyApp;
import com.raven.fieldforce.fragments.HomeFragment;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.models.YearlyHoliday;
import com.raven.fieldforce.utils.DateUtils;
import com.raven.fieldforce.utils.DeviceInfo;
import com.raven.fieldforce.utils.ErrorLogger;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Callback-based wrapper around Firestore operations.
 */
public class FirestoreRepository {

    /**
     * The one Firestore handle that every query and write here goes through. initFirestore sets it
     * from the constructor, so it is non-null for the life of the object.
     */
    private FirebaseFirestore database;
    /**
     * Receives a tag, usually the public method's name, together with the failure message of a
     * failed read or write; the callback gets the same message.
     */
    private ErrorLogger logger = new ErrorLogger();

    public FirestoreRepository() {
        initFirestore();
    }

    /**
     * Assigns only while database is still null, so a repeat call keeps the instance already held.
     * FirebaseFirestore.getInstance() returns the shared instance of the default Firebase app.
     */
    private void initFirestore() {
        if (database == null) {
            database = FirebaseFirestore.getInstance();
        }
    }

    /**
     * Shared by getAllMembers and getTeamMembers: they build the users query task and this method
     * attaches the listeners, turning the result into a map from userId to User. Example:
     * documents for u1, for the signed-in user and for u1 again give a one-entry map that holds
     * the second u1. On success the callback is invoked without a null check, so callers must pass
     * one.
     */
    private void loadMembersMap(Task<QuerySnapshot> resultTask,
            final FirebaseUser firebaseUser,
            final MembersCallback callback) {
        resultTask.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                HashMap<String, User> membersMap = new HashMap<>();
                // Documents with a null or blank userId, and the one whose userId equals
                // firebaseUser.getUid(), are left out. Duplicate userIds collapse, with the later
                // document replacing the earlier.
                for (QueryDocumentSnapshot doc : snapshot) {
                    User member = doc.toObject(User.class);
                    if (member.userId != null
                            && !member.userId.trim().isEmpty()
                            && !member.userId.equals(firebaseUser.getUid())) {
                        membersMap.put(member.userId, member);
                    }
                }
                callback.onSuccess(membersMap);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                // Logged under the fixed tag getMembers, whichever public method built the task.
                logger.logError("getMembers", e.getMessage());
            }
        });
    }

    /**
     * Creates or updates one document under attendance/{organizationId}/attendanceSettings.
     * Settings with a non-blank teamSettingsId are treated as existing and written with update(),
     * which fails if that document is missing. Otherwise a fresh id is made and the map is written
     * with set(). The teamSettings object itself is mutated: it gains the id, a creatorId if it
     * had none, the current user as modifierId and isActive true.
     */
    private void writeTeamSettings(final FirebaseUser firebaseUser,
            final TeamSettings teamSettings,
            final CompletionCallback callback) {
        boolean isUpdate = teamSettings.teamSettingsId != null
                && !teamSettings.teamSettingsId.trim().isEmpty();

        if (!isUpdate) {
            // document().getId() makes a random id locally without a network call, so the id is
            // known before the write and stays in teamSettings for the caller.
            teamSettings.teamSettingsId = database.collection("attendance")
                    .document(teamSettings.organizationId)
                    .collection("attendanceSettings")
                    .document().getId();
        }

        // An existing creatorId is kept, so editing the settings does not change who created them.
        if (teamSettings.creatorId == null) {
            teamSettings.creatorId = firebaseUser.getUid();
        }

        teamSettings.modifierId = firebaseUser.getUid();
        teamSettings.isActive = true;

        HashMap<String, Object> data = teamSettings.toMap();
        // creationDate is set only on create; leaving it out of an update keeps the stored value.
        // Both timestamps are filled in by the server, not by the device clock.
        if (!isUpdate) {
            data.put("creationDate", FieldValue.serverTimestamp());
        }
        data.put("modificationDate", FieldValue.serverTimestamp());

        DocumentReference docRef = database.collection("attendance")
                .document(teamSettings.organizationId)
                .collection("attendanceSettings")
                .document(teamSettings.teamSettingsId);

        // update() merges the given fields into an existing document; set() writes the whole map
        // and replaces any document that has the same id.
        Task<Void> writeTask = isUpdate
                ? docRef.update(data)
                : docRef.set(data);

        writeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveTeamSettings", e.getMessage());
            }
        });
    }

    /**
     * Runs a one-day attendance query ordered by serverTime and folds it in two passes. First, per
     * userId, the earliest record is kept and each later one overwrites its check-out time,
     * location status and distance. Second, the merged records are grouped by teamId and keyed
     * inside by attendanceId. Example: u1 at 09:00 and 18:00 in team t1 and u2 at 09:30 in t1 give
     * userIds u1 and u2 in hash order, and t1 maps to u1 09:00→18:00 and u2 09:30.
     */
    private void loadTeamAttendanceMap(Query query,
            final String source,
            final TeamAttendanceCallback callback) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                HashMap<String, AttendanceInfo> userAttendanceMap = new HashMap<>();
                for (QueryDocumentSnapshot doc : snapshot) {
                    AttendanceInfo attendance = doc.toObject(AttendanceInfo.class);
                    attendance.attendanceId = doc.getId();
                    // Relies on the query's serverTime order: the first record seen for a user is
                    // the earliest, and the last one processed supplies the check-out values. A
                    // user with a single record keeps the out-fields that its document already
                    // held.
                    if (userAttendanceMap.get(attendance.userId) == null) {
                        userAttendanceMap.put(attendance.userId, attendance);
                    } else {
                        AttendanceInfo firstEntry = userAttendanceMap.get(attendance.userId);
                        firstEntry.attendanceOutTime = attendance.serverTime;
                        firstEntry.attendanceOutLocationStatus = attendance.locationStatus;
                        firstEntry.attendanceOutLocationDistance = attendance.locationDistance;
                        userAttendanceMap.put(attendance.userId, firstEntry);
                    }
                }

                HashMap<String, HashMap<String, AttendanceInfo>> teamAttendanceMap = new HashMap<>();
                // Each merged record is filed under the teamId of the user's first record; the
                // teamId of the later records is not consulted.
                for (AttendanceInfo attendance : userAttendanceMap.values()) {
                    HashMap<String, AttendanceInfo> teamEntry = teamAttendanceMap.get(attendance.teamId);
                    if (teamEntry == null) {
                        teamEntry = new HashMap<>();
                    }
                    teamEntry.put(attendance.attendanceId, attendance);
                    teamAttendanceMap.put(attendance.teamId, teamEntry);
                }

                HashMap<String, ArrayList<AttendanceInfo>> listMap = new HashMap<>();
                // The team lists come from HashMap values, so their order is not the serverTime
                // order of the query.
                for (String teamId : teamAttendanceMap.keySet()) {
                    HashMap<String, AttendanceInfo> teamEntries = teamAttendanceMap.get(teamId);
                    if (teamEntries != null && !teamEntries.isEmpty()) {
                        listMap.put(teamId, new ArrayList<>(teamEntries.values()));
                    }
                }

                if (callback != null) {
                    // userIds holds each user who had at least one record in the window, in
                    // HashMap key order.
                    callback.onSuccess(new ArrayList<>(userAttendanceMap.keySet()), listMap);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError(source, e.getMessage());
            }
        });
    }

    /**
     * Groups every record of the query by userId without merging; getOrganizationSummary and
     * getTeamSummary use it. Those queries order by serverTime and records are appended as they
     * are read, so each user's list is chronological. Example: u1 at 09:00, u2 at 09:10 and u1 at
     * 18:00 give u1 with 09:00 and 18:00 and u2 with 09:10. Records with a null userId share one
     * list under the null key.
     */
    private void loadUserAttendanceMap(Query query,
            final String source,
            final UserAttendanceMapCallback callback) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                HashMap<String, ArrayList<AttendanceInfo>> userAttendanceMap = new HashMap<>();
                for (QueryDocumentSnapshot doc : snapshot) {
                    AttendanceInfo attendance = doc.toObject(AttendanceInfo.class);
                    attendance.attendanceId = doc.getId();
                    ArrayList<AttendanceInfo> userList = userAttendanceMap.get(attendance.userId);
                    if (userList == null) {
                        userList = new ArrayList<>();
                    }
                    userList.add(attendance);
                    userAttendanceMap.put(attendance.userId, userList);
                }
                if (callback != null) {
                    callback.onSuccess(userAttendanceMap);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError(source, e.getMessage());
            }
        });
    }

    /**
     * Reduces each matching YearlyHoliday document to its holidayDate, in the order Firestore
     * returns them; the rest of each holiday is dropped. The day and month holiday lookups use it,
     * and each passes a query with its own date window. An empty result gives an empty list.
     */
    private void loadHolidayDates(Query query,
            final String source,
            final HolidayDatesCallback callback) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                ArrayList<Date> holidays = new ArrayList<>();
                for (QueryDocumentSnapshot doc : snapshot) {
                    YearlyHoliday holiday = doc.toObject(YearlyHoliday.class);
                    holidays.add(holiday.holidayDate);
                }
                if (callback != null) {
                    callback.onSuccess(holidays);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError(source, e.getMessage());
            }
        });
    }

    /**
     * Exact-match lookup on the users collection: searchField 0 matches userEmail, 1 matches
     * userPhoneNumber, and any other value falls back to userId. whereEqualTo needs the whole
     * stored value, so a partial email or number finds nothing. Results keep Firestore's order,
     * minus the excluded users.
     */
    public void searchUsers(final int searchField, String searchQuery,
            final ArrayList<String> excludeIds,
            final UserSearchCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the method stops before any Firestore call, reports the fixed
        // support message and logs its tag.
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("searchUser", "firebase user null");
            return;
        }

        String fieldName = "userId";
        if (searchField == 0) {
            fieldName = "userEmail";
        } else if (searchField == 1) {
            fieldName = "userPhoneNumber";
        }

        database.collection("users")
                .whereEqualTo(fieldName, searchQuery)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<User> foundUsers = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            User user = doc.toObject(User.class);
                            // Excludes the user whose userId equals firebaseUser.getUid() and any user
                            // listed in excludeIds. A null or empty excludeIds excludes no one
                            // else.
                            if ((user.userId != null && user.userId.equals(firebaseUser.getUid()))
                                    || (excludeIds != null && !excludeIds.isEmpty()
                                            && excludeIds.contains(user.userId))) {
                            } else {
                                foundUsers.add(user);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(foundUsers);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("searchUser", e.getMessage());
                    }
                });
    }

    /**
     * Fetches the user document for firebaseUser.getUid() and stores it through PreferenceStore.
     * callback may be null, as it is when saveOrganization calls this.
     */
    public void getUserInfo(final UserInfoCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getUserInfo", "firebase user null");
            return;
        }

        // Reads users/{uid} directly by id. The document id is the auth uid, which is also how
        // writeUserInfo, saveTeam and saveOrganization address the user document.
        database.collection("users")
                .document(firebaseUser.getUid())
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        if (snapshot != null) {
                            // toObject returns null when the document does not exist, so a missing
                            // profile reaches callback.onSuccess as null and nothing is stored.
                            User user = snapshot.toObject(User.class);
                            if (user != null) {
                                PreferenceStore.saveUser(user);
                            }
                            if (callback != null) {
                                callback.onSuccess(user);
                            }
                        } else {
                            // Reached only if the listener is handed a null snapshot.
                            if (callback != null) {
                                callback.onError("There has a problem occurred, please try again later. If problem persist please contact with support center.");
                            }
                            logger.logError("getUserInfo", "There has a problem occurred, please try again later. If problem persist please contact with support center.");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getUserInfo", e.getMessage());
                    }
                });
    }

    /**
     * Loads every organization whose members array holds the current uid into the static
     * HomeActivity.organizations and marks role flags per organizationId. The callback receives
     * that same static list, not a copy, so a later call that clears and refills it also changes
     * what earlier callers hold.
     */
    public void getUserOrganizations(final OrganizationCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getUserOrganizations", "firebase user null");
            return;
        }

        database.collection("organizations")
                .whereArrayContains("members", firebaseUser.getUid())
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        // The list is cleared before it is refilled, so it mirrors this query. The
                        // three flag maps receive only true entries here and are not cleared.
                        HomeActivity.organizations.clear();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            Organization org = doc.toObject(Organization.class);
                            HomeActivity.organizations.add(org);
                            // The owner, superAdmin and admin checks are independent, so one
                            // organization can set several flags. saveAsSuperAdmin and saveAsAdmin
                            // fill the superAdmins and admins arrays; saveOrganization sets
                            // ownerId when it creates the organization.
                            if (org.ownerId.equals(firebaseUser.getUid())) {
                                HomeActivity.ownerFlags.put(org.organizationId, true);
                            }
                            if (org.superAdmins != null && org.superAdmins.contains(firebaseUser.getUid())) {
                                HomeActivity.superAdminFlags.put(org.organizationId, true);
                            }
                            if (org.admins != null && org.admins.contains(firebaseUser.getUid())) {
                                HomeActivity.adminFlags.put(org.organizationId, true);
                            }
                        }
                        callback.onSuccess(HomeActivity.organizations);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getUserOrganizations", e.getMessage());
                    }
                });
    }

    /**
     * Fetches the pending invitations addressed to the current user. requestMember and
     * resendMemberRequest write approvalStatus 0; acceptMemberRequest sets 1 and denyMemberRequest
     * sets -1, so requests that have been handled drop out of this list.
     */
    public void getRequests(final RequestCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getRequests", "firebase user null");
            return;
        }

        database.collection("memberRequests")
                .whereEqualTo("approvalStatus", 0)
                .whereEqualTo("requestedToUserId", firebaseUser.getUid())
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<Request> requests = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            requests.add(doc.toObject(Request.class));
                        }
                        if (callback != null) {
                            callback.onSuccess(requests);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getRequests", e.getMessage());
                    }
                });
    }

    /**
     * Appends one attendance record under
     * attendance/{organizationId}/attendanceTimes/{monthKey}/time, where monthKey is what
     * DateUtils.getYearMonthKey() returns at call time. add() lets Firestore pick the document id,
     * and the reading methods copy that id into attendanceId. The stored map is attendance.toMap()
     * with the app version and device identity fields added.
     */
    public void submitAttendance(final AttendanceInfo attendance,
            final String organizationId,
            final String userId,
            final CompletionCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("submitUserAttendance", "firebase user null");
            return;
        }

        String monthKey = DateUtils.getYearMonthKey();
        HashMap<String, Object> data = new HashMap<>(attendance.toMap());
        data.put("appVersion", MyApp.getVersionCode());
        data.put("deviceId", DeviceInfo.getDeviceId());
        data.put("deviceName", DeviceInfo.getDeviceName());
        data.put("deviceOsVersion", Build.VERSION.SDK_INT);

        database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logger.logError("submitUserAttendance", e.getMessage());
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Marks the request as refused with approvalStatus -1 in a batch of one write; the
     * organization, team and user documents are not touched. update() fails if the request
     * document no longer exists.
     */
    public void denyMemberRequest(Request request,
            final CompletionCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("denyMemberRequest", "firebase user null");
            return;
        }

        WriteBatch batch = database.batch();
        HashMap<String, Object> updateData = new HashMap<>();
        updateData.put("approvalStatus", -1);
        batch.update(database.collection("memberRequests").document(request.requestId), updateData);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("denyMemberRequest", e.getMessage());
            }
        });
    }

    /**
     * Creates or updates organizations/{organizationId}/teams/{teamId}. In the same batch it adds
     * the team id to the organization's teams array and to the current user's teams array. A null
     * or empty teamId means create: the current user becomes creator, and a client-side id is
     * written back into team, which saveTeamSettings reads after success. The id is not trimmed,
     * so a blank but non-empty id is treated as an update.
     */
    public void saveTeam(Team team,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveTeam", "firebase user null");
            return;
        }

        boolean isUpdate = true;
        if (team.teamId == null || team.teamId.isEmpty()) {
            isUpdate = false;
            team.creatorId = firebaseUser.getUid();
            team.teamId = database.collection("organizations")
                    .document(team.organizationId)
                    .collection("teams")
                    .document().getId();
        }

        HashMap<String, Object> data = new HashMap<>(team.toMap());
        data.put("modifierId", firebaseUser.getUid());
        data.put("isActive", true);
        if (!isUpdate) {
            data.put("creationDate", FieldValue.serverTimestamp());
        }
        data.put("modificationDate", FieldValue.serverTimestamp());

        WriteBatch batch = database.batch();
        DocumentReference teamRef = database.collection("organizations")
                .document(team.organizationId)
                .collection("teams")
                .document(team.teamId);

        if (isUpdate) {
            batch.update(teamRef, data);
        } else {
            batch.set(teamRef, data);
        }

        HashMap<String, Object> orgUpdate = new HashMap<>();
        // arrayUnion adds only values not already present, so saving an existing team again leaves
        // both arrays unchanged. update() needs the organization and user documents to exist; if
        // either is missing, the whole batch fails, team write included.
        orgUpdate.put("teams", FieldValue.arrayUnion(team.teamId));
        batch.update(database.collection("organizations").document(team.organizationId), orgUpdate);

        HashMap<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("teams", FieldValue.arrayUnion(team.teamId));
        batch.update(database.collection("users").document(firebaseUser.getUid()), userUpdate);

        // A batch commits atomically: the team document and both array updates are applied
        // together or not at all.
        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
                // As after saveOrganization, the stored user is refreshed to hold the new team.
                getUserInfo(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveTeam", e.getMessage());
            }
        });
    }

    /**
     * Writes settings for a team, creating the team first when teamSettings has no teamId. In that
     * case saveTeam runs with only organizationId and teamName, and on its success the new team id
     * is copied into teamSettings before writeTeamSettings runs. The two steps are separate
     * writes, so a failure in the second leaves the new team in place, while a failure in the
     * first stops before any settings are written.
     */
    public void saveTeamSettings(final TeamSettings teamSettings,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveTeamSettings", "firebase user null");
            return;
        }

        boolean isExisting = teamSettings.teamId != null && !teamSettings.teamId.isEmpty();
        if (isExisting) {
            writeTeamSettings(firebaseUser, teamSettings, callback);
        } else {
            Team team = new Team();
            team.organizationId = teamSettings.organizationId;
            team.teamName = teamSettings.teamName;

            saveTeam(team, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    // saveTeam sets team.teamId before it sends its batch, so the field holds the
                    // generated id here.
                    teamSettings.teamId = team.teamId;
                    writeTeamSettings(firebaseUser, teamSettings, callback);
                }

                @Override
                public void onError(String error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                    logger.logError("saveTeamSettings", error);
                }
            });
        }
    }

    /**
     * Creates or updates one holiday under yearlyHolidays/{organizationId}/{yearLabel}. yearLabel
     * names the subcollection, so it must match the label that readers use; getSpecificDateHoliday
     * and getSpecificMonthHoliday build theirs with String.valueOf of the date's year. A null or
     * blank holidayId means create with a fresh id; otherwise the write is update(), which fails
     * if the document is missing.
     */
    public void saveYearlyHoliday(final YearlyHoliday holiday,
            String yearLabel,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveYearlyHoliday", "firebase user null");
            return;
        }

        boolean isUpdate = true;
        if (holiday.holidayId == null || holiday.holidayId.trim().isEmpty()) {
            isUpdate = false;
            holiday.holidayId = database.collection("yearlyHolidays")
                    .document(holiday.organizationId)
                    .collection(yearLabel)
                    .document().getId();
        }

        // creatorId is filled only when absent, so updates keep the original creator, while
        // modifierId is set to the current user on every save.
        if (holiday.creatorId == null) {
            holiday.creatorId = firebaseUser.getUid();
        }

        holiday.modifierId = firebaseUser.getUid();
        holiday.isActive = true;

        HashMap<String, Object> data = holiday.toMap();
        if (!isUpdate) {
            data.put("creationDate", FieldValue.serverTimestamp());
        }
        data.put("modificationDate", FieldValue.serverTimestamp());

        DocumentReference docRef = database.collection("yearlyHolidays")
                .document(holiday.organizationId)
                .collection(yearLabel)
                .document(holiday.holidayId);

        Task<Void> writeTask = isUpdate
                ? docRef.update(data)
                : docRef.set(data);

        writeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveYearlyHoliday", e.getMessage());
            }
        });
    }

    /**
     * Returns an organization's admins as two lists, both read from the user side of the role link
     * that saveAsAdmin writes.
     */
    public void getAdmins(String organizationId,
            final AdminCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getAdmins", "firebase user null");
            return;
        }

        // Reads users whose admins field matches organizationId through whereArrayContains(); saveAsAdmin fills
        // that field. The current user is not excluded here.
        database.collection("users")
                .whereArrayContains("admins", organizationId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        // users and userIds are filled together, so index i of one list matches
                        // index i of the other.
                        ArrayList<User> users = new ArrayList<>();
                        ArrayList<String> userIds = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            User user = doc.toObject(User.class);
                            users.add(user);
                            userIds.add(user.userId);
                        }
                        if (callback != null) {
                            callback.onSuccess(users, userIds);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getAdmins", e.getMessage());
                    }
                });
    }

    /**
     * Lists an organization's designations sorted by designationName, using Firestore's byte order
     * of the stored strings, so capital letters sort before lower case. orderBy also leaves out
     * documents that have no designationName field.
     */
    public void getDesignations(String organizationId,
            final DesignationCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getDesignations", "firebase user null");
            return;
        }

        database.collection("organizations")
                .document(organizationId)
                .collection("designations")
                .orderBy("designationName")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<Designation> designations = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            Designation designation = doc.toObject(Designation.class);
                            designations.add(designation);
                        }
                        if (callback != null) {
                            callback.onSuccess(designations);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getDesignations", e.getMessage());
                    }
                });
    }

    /**
     * Finds users whose organizations array contains organizationId; saveOrganization and
     * acceptMemberRequest add to that array. loadMembersMap then drops the current user and keys
     * the rest by userId.
     */
    public void getAllMembers(String organizationId,
            MembersCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getAllMembers", "firebase user null");
            return;
        }

        Task<QuerySnapshot> memberTask = database.collection("users")
                .whereArrayContains("organizations", organizationId)
                .get();

        loadMembersMap(memberTask, firebaseUser, callback);
    }

    /**
     * Same shape as getAdmins: it returns index-aligned users and userIds lists for the
     * superAdmins role.
     */
    public void getSuperAdmins(String organizationId,
            final SuperAdminCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getSuperAdmins", "firebase user null");
            return;
        }

        // Reads users whose superAdmins field matches organizationId through whereArrayContains(); saveAsSuperAdmin
        // fills that field.
        database.collection("users")
                .whereArrayContains("superAdmins", organizationId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<User> users = new ArrayList<>();
                        ArrayList<String> userIds = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            User user = doc.toObject(User.class);
                            users.add(user);
                            userIds.add(user.userId);
                        }
                        if (callback != null) {
                            callback.onSuccess(users, userIds);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getSuperAdmins", e.getMessage());
                    }
                });
    }

    /**
     * Loads every team document of an organization, with no filter on isActive, and stores each
     * one in the static HomeFragment.teamCache keyed by teamId. The cache is only added to or
     * overwritten here, so teams seen on earlier calls stay in it.
     */
    public void getTeams(String organizationId,
            final TeamCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getTeams", "firebase user null");
            return;
        }

        database.collection("organizations")
                .document(organizationId)
                .collection("teams")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<Team> teams = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            Team team = doc.toObject(Team.class);
                            teams.add(team);
                            HomeFragment.teamCache.put(team.teamId, team);
                        }
                        if (callback != null) {
                            callback.onSuccess(teams);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getTeams", e.getMessage());
                    }
                });
    }

    public void getUserAttendance(String organizationId,
            final AttendanceCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getUserAttendance", "firebase user null");
            return;
        }

        String monthKey = DateUtils.getYearMonthKey();
        // Reads the current user's active records for today from the current month's collection,
        // strictly between DateUtils.getStartOfToday() and getStartOfTomorrow(). The query
        // combines equality filters with a range on serverTime, which Firestore serves through a
        // composite index.
        database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .whereEqualTo("isActive", true)
                .whereEqualTo("userId", firebaseUser.getUid())
                .whereGreaterThan("serverTime", DateUtils.getStartOfToday())
                .whereLessThan("serverTime", DateUtils.getStartOfTomorrow())
                .orderBy("serverTime")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        AttendanceInfo combinedAttendance = null;
                        for (QueryDocumentSnapshot doc : snapshot) {
                            AttendanceInfo attendance = doc.toObject(AttendanceInfo.class);
                            attendance.attendanceId = doc.getId();
                            // The records come in serverTime order, so the first is the check-in
                            // and each later one overwrites the check-out time, location status
                            // and distance. Example: records at 09:00, 13:00 and 18:00 yield one
                            // object with serverTime 09:00 and attendanceOutTime 18:00. With no
                            // records, onSuccess receives null.
                            if (combinedAttendance == null) {
                                combinedAttendance = attendance;
                            } else {
                                combinedAttendance.attendanceOutTime = attendance.serverTime;
                                combinedAttendance.attendanceOutLocationStatus = attendance.locationStatus;
                                combinedAttendance.attendanceOutLocationDistance = attendance.locationDistance;
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(combinedAttendance);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getUserAttendance", e.getMessage());
                    }
                });
    }

    /**
     * Returns the field names of weeklyHolidays/{organizationId} and ignores their values.
     * saveWeeklyHoliday writes that document with set(), so the names are exactly the keys of the
     * last map saved. A missing document has null data and gives an empty list.
     */
    public void getWeeklyHoliday(String organizationId,
            final WeeklyHolidayCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getWeeklyHoliday", "firebase user null");
            return;
        }

        database.collection("weeklyHolidays")
                .document(organizationId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        ArrayList<String> holidays = new ArrayList<>();
                        if (snapshot != null && snapshot.getData() != null) {
                            holidays.addAll(snapshot.getData().keySet());
                        }
                        if (callback != null) {
                            callback.onSuccess(holidays);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getWeeklyHoliday", e.getMessage());
                    }
                });
    }

    /**
     * Reopens an existing request by setting approvalStatus back to 0 and recording the current
     * user as requester, so getRequests shows it to the invitee again. Other fields, including
     * creationDate and the invitee, stay as they were; update() fails if the request document is
     * gone.
     */
    public void resendMemberRequest(String requestId,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("resendMemberRequest", "firebase user null");
            return;
        }

        HashMap<String, Object> updateData = new HashMap<>();
        updateData.put("approvalStatus", 0);
        updateData.put("requestedByUserId", firebaseUser.getUid());
        updateData.put("requestedByUserName", firebaseUser.getDisplayName());

        database.collection("memberRequests")
                .document(requestId)
                .update(updateData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("resendMemberRequest", e.getMessage());
                    }
                });
    }

    /**
     * Builds one merged record per day for the current user across the month that monthKey names,
     * from active records ordered by serverTime.
     */
    public void getUserIndividualAttendance(String monthKey,
            String organizationId,
            final IndividualAttendanceCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getUserIndividualAttendance", "firebase user null");
            return;
        }

        database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .whereEqualTo("userId", firebaseUser.getUid())
                .whereEqualTo("isActive", true)
                .orderBy("serverTime")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        HashMap<String, AttendanceInfo> dailyAttendance = new HashMap<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            AttendanceInfo attendance = doc.toObject(AttendanceInfo.class);
                            // A record without serverTime cannot be placed on a day, so it is
                            // skipped.
                            if (attendance.serverTime == null) {
                                continue;
                            }
                            // Records that share a DateUtils.toDateKey value are merged: the
                            // earliest stays as check-in and the last supplies the check-out
                            // values. Example: 09:00 and 17:30 on one day and 08:45 on the next
                            // give two entries, the first with out-time 17:30. The list comes from
                            // HashMap values, so the days are not in date order, and the userIds
                            // argument is null.
                            String dateKey = DateUtils.toDateKey(attendance.serverTime);
                            if (dailyAttendance.get(dateKey) == null) {
                                dailyAttendance.put(dateKey, attendance);
                            } else {
                                AttendanceInfo existing = dailyAttendance.get(dateKey);
                                existing.attendanceOutTime = attendance.serverTime;
                                existing.attendanceOutLocationStatus = attendance.locationStatus;
                                existing.attendanceOutLocationDistance = attendance.locationDistance;
                                dailyAttendance.put(dateKey, existing);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(null, new ArrayList<>(dailyAttendance.values()));
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getUserIndividualAttendance", e.getMessage());
                    }
                });
    }

    public void getRequestMembers(String organizationId,
            String teamId,
            final RequestMembersCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getRequestMembers", "firebase user null");
            return;
        }

        // Returns every member request of the organization, whatever its approvalStatus or team,
        // as the raw QuerySnapshot; the caller converts the documents itself.
        database.collection("memberRequests")
                .whereEqualTo("organizationId", organizationId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (callback != null) {
                            callback.onSuccess(snapshot);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getRequestMembers", e.getMessage());
                    }
                });
    }

    /**
     * Loads every active record of the month for the organization and hands it to
     * loadUserAttendanceMap. The result is keyed by userId, each list is in serverTime order, and
     * the caller works out the days from it.
     */
    public void getOrganizationSummary(String organizationId,
            String monthKey,
            final UserAttendanceMapCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getOrganizationSummary", "firebase user null");
            return;
        }

        Query query = database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .whereEqualTo("isActive", true)
                .whereEqualTo("organizationId", organizationId)
                .orderBy("serverTime");

        loadUserAttendanceMap(query, "getOrganizationSummary", callback);
    }

    /**
     * Reads one team document by id and returns it in a list of zero or one entries, so callers
     * can share a TeamCallback with the other getTeams. Unlike that method it does not touch
     * HomeFragment.teamCache.
     */
    public void getTeams(String organizationId,
            String teamId,
            final TeamCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getTeams", "firebase user null");
            return;
        }

        database.collection("organizations")
                .document(organizationId)
                .collection("teams")
                .document(teamId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        ArrayList<Team> teams = new ArrayList<>();
                        if (snapshot != null) {
                            Team team = snapshot.toObject(Team.class);
                            if (team != null) {
                                teams.add(team);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(teams);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getTeams", e.getMessage());
                    }
                });
    }

    /**
     * Finds the settings documents whose teamId matches. More than one may exist and all are
     * returned, with the requested teamId echoed back so that a caller loading several teams can
     * tell the replies apart.
     */
    public void getTeamSettings(String organizationId,
            final String teamId,
            final TeamSettingsCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getTeamSettings", "firebase user null");
            return;
        }

        database.collection("attendance")
                .document(organizationId)
                .collection("attendanceSettings")
                .whereEqualTo("teamId", teamId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<TeamSettings> settings = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            TeamSettings setting = doc.toObject(TeamSettings.class);
                            settings.add(setting);
                        }
                        if (callback != null) {
                            callback.onSuccess(teamId, settings);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getTeamSettings", e.getMessage());
                    }
                });
    }

    /**
     * Records the admin role on both sides in one atomic batch. The user id joins the
     * organization's admins array, which getUserOrganizations reads for adminFlags, and the
     * organization id joins the user's admins array, which getAdmins queries. arrayUnion means a
     * repeat call leaves both arrays unchanged; update() fails the batch if either document is
     * missing.
     */
    public void saveAsAdmin(String organizationId,
            String userId,
            final CompletionCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveAsAdmin", "firebase user null");
            return;
        }

        WriteBatch batch = database.batch();

        HashMap<String, Object> orgUpdate = new HashMap<>();
        orgUpdate.put("admins", FieldValue.arrayUnion(userId));
        batch.update(database.collection("organizations").document(organizationId), orgUpdate);

        HashMap<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("admins", FieldValue.arrayUnion(organizationId));
        batch.update(database.collection("users").document(userId), userUpdate);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveAsAdmin", e.getMessage());
            }
        });
    }

    /** Adds the user to the organization's teamAdmins. */
    public void saveAsTeamAdmin(String organizationId,
            String userId,
            final CompletionCallback callback) {
        // Only the organization side is written, and no signed-in check is made. The callback is
        // called without a null check, so callers must pass one.
        HashMap<String, Object> orgUpdate = new HashMap<>();
        orgUpdate.put("teamAdmins", FieldValue.arrayUnion(userId));
        database.collection("organizations").document(organizationId).update(orgUpdate)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        callback.onSuccess();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(e.getMessage());
                        logger.logError("saveAsTeamAdmin", e.getMessage());
                    }
                });
    }

    /**
     * Returns every holiday document stored for the organization under yearLabel, in Firestore's
     * default order by document id.
     */
    public void getYearlyHolidays(String organizationId,
            String yearLabel,
            final YearlyHolidayCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getYearlyHolidays", "firebase user null");
            return;
        }

        database.collection("yearlyHolidays")
                .document(organizationId)
                .collection(yearLabel)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        ArrayList<YearlyHoliday> holidays = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            YearlyHoliday holiday = doc.toObject(YearlyHoliday.class);
                            holidays.add(holiday);
                        }
                        if (callback != null) {
                            callback.onSuccess(holidays);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("getYearlyHolidays", e.getMessage());
                    }
                });
    }

    /**
     * Deletes one holiday without reporting back: there is no callback and the task result is not
     * observed, so callers cannot learn the outcome. Firestore does not treat deleting a missing
     * document as an error.
     */
    public void removeYearlyHoliday(String organizationId,
            String yearLabel,
            String holidayId) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            logger.logError("removeYearlyHoliday", "firebase user null");
            return;
        }

        database.collection("yearlyHolidays")
                .document(organizationId)
                .collection(yearLabel)
                .document(holidayId)
                .delete();
    }

    /**
     * Like getOrganizationSummary, but filtered to one team's active records for the month,
     * grouped per user in serverTime order.
     */
    public void getTeamSummary(String organizationId,
            String teamId,
            String monthKey,
            UserAttendanceMapCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getTeamSummary", "firebase user null");
            return;
        }

        Query query = database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .whereEqualTo("isActive", true)
                .whereEqualTo("teamId", teamId)
                .orderBy("serverTime");

        loadUserAttendanceMap(query, "getTeamSummary", callback);
    }

    /**
     * Returns, for one day, each team member's merged check-in and check-out record, built by
     * loadTeamAttendanceMap.
     */
    public void getTeamAttendance(String organizationId,
            String teamId,
            String monthKey,
            Date date,
            TeamAttendanceCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getTeamAttendance", "firebase user null");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // This moves the clock to midnight of the given day.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, -1);
        Date startTime = calendar.getTime();
        // One day plus one second from startTime gives endTime at 00:00:00 of the next day. For
        // any time on day D, startTime is D-1 23:59:59 and endTime is D+1 00:00:00. These go to
        // whereGreaterThan() and whereLessThan() on serverTime below.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, 1);
        Date endTime = calendar.getTime();

        // monthKey and date are separate arguments: records are found only when date falls inside
        // the month whose collection monthKey names. The equality filters, the serverTime range
        // and the orderBy together need a composite index in Firestore.
        Query query = database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .whereEqualTo("isActive", true)
                .whereEqualTo("teamId", teamId)
                .whereGreaterThan("serverTime", startTime)
                .whereLessThan("serverTime", endTime)
                .orderBy("serverTime");

        loadTeamAttendanceMap(query, "getTeamAttendance", callback);
    }

    /**
     * Whole-organization version of getTeamAttendance. It uses the same one-day window but filters
     * by organizationId instead of teamId, so the callback map can hold several teams.
     */
    public void getOrganizationAttendance(String organizationId,
            String monthKey,
            Date date,
            TeamAttendanceCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getOrganizationAttendance", "firebase user null");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Same window as getTeamAttendance.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, -1);
        Date startTime = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, 1);
        Date endTime = calendar.getTime();

        Query query = database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .whereEqualTo("isActive", true)
                .whereEqualTo("organizationId", organizationId)
                .whereGreaterThan("serverTime", startTime)
                .whereLessThan("serverTime", endTime)
                .orderBy("serverTime");

        loadTeamAttendanceMap(query, "getOrganizationAttendance", callback);
    }

    /**
     * Returns the holidayDate of each holiday stored on the given day; an empty list means the day
     * has none.
     */
    public void getSpecificDateHoliday(String organizationId,
            Date date,
            HolidayDatesCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getSpecificDateHoliday", "firebase user null");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The year subcollection is taken from date before the calendar is moved, so holidays must
        // be saved under the decimal year string that String.valueOf gives for that year.
        String yearLabel = String.valueOf(calendar.get(Calendar.YEAR));

        // Same window as getTeamAttendance, exclusive at both ends: a holidayDate stored at
        // midnight of the day is included, and one at midnight of the next day is not.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, -1);
        Date startTime = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, 1);
        Date endTime = calendar.getTime();

        Query query = database.collection("yearlyHolidays")
                .document(organizationId)
                .collection(yearLabel)
                .whereGreaterThan("holidayDate", startTime)
                .whereLessThan("holidayDate", endTime);

        loadHolidayDates(query, "getSpecificDateHoliday", callback);
    }

    /**
     * Overwrites weeklyHolidays/{organizationId} with holidayData using set(), so keys missing
     * from holidayData are removed. getWeeklyHoliday reads back only the keys.
     */
    public void saveWeeklyHoliday(String organizationId,
            HashMap<String, Object> holidayData,
            final CompletionCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveWeeklyHoliday", "firebase user null");
            return;
        }

        database.collection("weeklyHolidays")
                .document(organizationId)
                .set(holidayData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("saveWeeklyHoliday", e.getMessage());
                    }
                });
    }

    /**
     * Writes the signed-in user's profile and this device's record in one batch, then stores the
     * built User through PreferenceStore. Two flags steer it: firebaseUser.isAnonymous() decides
     * whether profile fields go into data, while the isAnonymous argument chooses between set()
     * with userType public and update() with the stored userType. The device document
     * users/{uid}/devices/{deviceId} is replaced each time with the device info and the FCM token.
     */
    public void writeUserInfo(boolean isAnonymous,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("writeUserInfo", "firebase user null");
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        final User user = new User();
        user.userId = firebaseUser.getUid();
        user.userName = firebaseUser.getDisplayName();
        user.userEmail = firebaseUser.getEmail();
        user.userPhoneNumber = firebaseUser.getPhoneNumber();

        // The membership lists come from the locally stored user, not from Firestore; with no
        // stored user they stay unset in the new User, and that is what toMap writes.
        User localUser = PreferenceStore.getUser();
        if (localUser != null) {
            user.organizations = localUser.organizations;
            user.teams = localUser.teams;
            user.designations = localUser.designations;
        }

        user.isActive = true;

        // When firebaseUser.isAnonymous() is true, data gets no user fields. The user document then receives
        // only userType, and on the set() path below nothing else remains in it.
        if (!firebaseUser.isAnonymous()) {
            Uri photoUrl = firebaseUser.getPhotoUrl();
            if (photoUrl != null) {
                user.userPic = photoUrl.toString();
            }
            data.putAll(user.toMap());
        }

        WriteBatch batch = database.batch();
        DocumentReference userRef = database.collection("users").document(firebaseUser.getUid());

        if (isAnonymous) {
            user.userType = "public";
            data.put("userType", user.userType);
            // set() creates the document or replaces it entirely; on the other path, update()
            // fails if users/{uid} does not exist yet.
            batch.set(userRef, data);
        } else {
            // Only a stored type of exactly private survives; null or any other value is written
            // as public.
            user.userType = PreferenceStore.getUserType();
            if (user.userType == null || !user.userType.equals("private")) {
                user.userType = "public";
            }
            data.put("userType", user.userType);
            batch.update(userRef, data);
        }

        String deviceId = DeviceInfo.getDeviceId();
        DocumentReference deviceRef = database.collection("users")
                .document(firebaseUser.getUid())
                .collection("devices")
                .document(deviceId);

        HashMap<String, Object> deviceData = new HashMap<>(DeviceInfo.getDeviceInfo());
        deviceData.put("fcmToken", PreferenceStore.getFcmToken());
        deviceData.put("deviceId", deviceId);
        deviceData.put("deviceName", DeviceInfo.getDeviceName());
        deviceData.put("deviceOsVersion", Build.VERSION.SDK_INT);

        batch.set(deviceRef, deviceData);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // The stored user is replaced only after the batch commits. It carries the
                // userType chosen above even when data held no profile fields.
                PreferenceStore.saveUser(user);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("writeUserInfo", e.getMessage());
            }
        });
    }

    /**
     * Creates or updates a designation under organizations/{organizationId}/designations. Unlike
     * saveTeam, the caller chooses through isUpdate. When it is false, a fresh id and creatorId
     * are set on designation, overwriting any id it had. When it is true, designationId must name
     * an existing document, or update() fails the batch.
     */
    public void saveDesignation(boolean isUpdate,
            final Designation designation,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveDesignation", "firebase user null");
            return;
        }

        if (!isUpdate) {
            designation.designationId = database.collection("organizations")
                    .document(designation.organizationId)
                    .collection("designations")
                    .document().getId();
            designation.creatorId = firebaseUser.getUid();
        }

        designation.modifierId = firebaseUser.getUid();
        designation.isActive = true;

        HashMap<String, Object> data = designation.toMap();
        if (!isUpdate) {
            data.put("creationDate", FieldValue.serverTimestamp());
        }
        data.put("modificationDate", FieldValue.serverTimestamp());

        WriteBatch batch = database.batch();
        DocumentReference docRef = database.collection("organizations")
                .document(designation.organizationId)
                .collection("designations")
                .document(designation.designationId);

        if (isUpdate) {
            batch.update(docRef, data);
        } else {
            batch.set(docRef, data);
        }

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveDesignation", e.getMessage());
            }
        });
    }

    /**
     * Creates or updates an organization and, in the same batch, adds its id to the current user's
     * organizations array. The document map is built field by field, so only the id, name, owner,
     * modifier, isActive, timestamps and, on create, members are written. On create the current
     * user becomes owner and first member, which is what getUserOrganizations later matches on.
     */
    public void saveOrganization(boolean isUpdate,
            Organization organization,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveOrganization", "firebase user null");
            return;
        }

        if (!isUpdate) {
            organization.organizationId = database.collection("organizations").document().getId();
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("organizationId", organization.organizationId);
        data.put("organizationName", organization.organizationName);

        if (!isUpdate) {
            organization.ownerId = firebaseUser.getUid();
            organization.ownerName = firebaseUser.getDisplayName();
        }

        data.put("ownerId", organization.ownerId);
        data.put("ownerName", organization.ownerName);
        data.put("modifierId", firebaseUser.getUid());
        data.put("isActive", true);

        if (!isUpdate) {
            data.put("creationDate", FieldValue.serverTimestamp());
            // With set(), arrayUnion stores a one-element members array in the new document.
            data.put("members", FieldValue.arrayUnion(firebaseUser.getUid()));
        }

        data.put("modificationDate", FieldValue.serverTimestamp());

        WriteBatch batch = database.batch();
        DocumentReference orgRef = database.collection("organizations").document(organization.organizationId);

        if (isUpdate) {
            // On update, ownerId and ownerName are written from the passed object as they stand,
            // so it must carry the current owner.
            batch.update(orgRef, data);
        } else {
            batch.set(orgRef, data);
        }

        HashMap<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("organizations", FieldValue.arrayUnion(organization.organizationId));
        batch.update(database.collection("users").document(firebaseUser.getUid()), userUpdate);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
                // getUserInfo(null) runs after the callback and reloads users/{uid} into
                // PreferenceStore, so the stored user includes the new organization id; its result
                // is not reported.
                getUserInfo(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveOrganization", e.getMessage());
            }
        });
    }

    /**
     * Creates a new pending invitation on each call. The fresh document id is also stored in the
     * requestId field, so acceptMemberRequest and denyMemberRequest can address it from a Request
     * object. Invitee details are copied from requestedUser at this moment and the sender is the
     * current user; getRequests finds the invitation by requestedToUserId and approvalStatus 0.
     */
    public void requestMember(boolean isUpdate,
            String organizationId,
            String organizationName,
            String ownerName,
            String teamId,
            String teamName,
            String designationId,
            String designationName,
            User requestedUser,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("requestMember", "firebase user null");
            return;
        }

        String requestId = database.collection("memberRequests").document().getId();

        HashMap<String, Object> data = new HashMap<>();
        data.put("creationDate", FieldValue.serverTimestamp());
        data.put("isActive", true);
        data.put("organizationId", organizationId);
        data.put("organizationName", organizationName);
        data.put("ownerName", ownerName);
        data.put("teamId", teamId);
        data.put("teamName", teamName);
        data.put("approvalStatus", 0);
        data.put("designationId", designationId);
        data.put("designationName", designationName);
        data.put("requestId", requestId);
        data.put("requestedToUserId", requestedUser.userId);
        data.put("requestedToUserName", requestedUser.userName);
        data.put("requestedToUserEmail", requestedUser.userEmail);
        data.put("requestedToUserPhone", requestedUser.userPhoneNumber);
        data.put("requestedToUserPic", requestedUser.userPic);
        data.put("requestedByUserId", firebaseUser.getUid());
        data.put("requestedByUserName", firebaseUser.getDisplayName());

        database.collection("memberRequests")
                .document(requestId)
                .set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        logger.logError("requestMember", e.getMessage());
                    }
                });
    }

    /**
     * Replaces an attendance record instead of editing it. In one batch the old document is set to
     * isActive false, and a copy built from attendance.toMap() is written under a new id. Readers
     * filter on isActive true, so only the new record shows, while the old one stays as history.
     * attendance.attendanceId must name the old document; the loaders fill it from the document
     * id.
     */
    public void updateUserAttendance(AttendanceInfo attendance,
            String organizationId,
            String userId,
            final CompletionCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("updateUserAttendance", "firebase user null");
            return;
        }

        // The month key is the current one, so the old record must be in this month's collection;
        // otherwise update() fails and the batch, new record included, is not applied.
        String monthKey = DateUtils.getYearMonthKey();
        WriteBatch batch = database.batch();

        HashMap<String, Object> deactivate = new HashMap<>();
        deactivate.put("isActive", false);
        batch.update(database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .document(attendance.attendanceId), deactivate);

        HashMap<String, Object> data = new HashMap<>(attendance.toMap());
        String attendanceId = database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .document().getId();
        // The new id replaces whatever attendanceId toMap produced, so the stored field matches
        // the new document.
        data.put("attendanceId", attendanceId);
        batch.set(database.collection("attendance")
                .document(organizationId)
                .collection("attendanceTimes")
                .document(monthKey)
                .collection("time")
                .document(attendanceId), data);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("updateUserAttendance", e.getMessage());
            }
        });
    }

    /**
     * Accepts an invitation in one atomic batch of six writes. The request gets approvalStatus 1,
     * the organization's and the team's members arrays gain the accepting user, and that user's
     * organizations, teams and designations arrays gain the matching values. If the team document
     * or any other target is missing, update() fails and none of the writes is applied.
     */
    public void acceptMemberRequest(Request request,
            final CompletionCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("acceptMemberRequest", "firebase user null");
            return;
        }

        WriteBatch batch = database.batch();

        HashMap<String, Object> requestUpdate = new HashMap<>();
        requestUpdate.put("approvalStatus", 1);
        batch.update(database.collection("memberRequests").document(request.requestId), requestUpdate);

        HashMap<String, Object> orgUpdate = new HashMap<>();
        // The user added to the organization, the team and the user-side lists is
        // firebaseUser.getUid(), the one accepting, not a field of request.
        orgUpdate.put("members", FieldValue.arrayUnion(firebaseUser.getUid()));
        batch.update(database.collection("organizations").document(request.organizationId), orgUpdate);

        HashMap<String, Object> teamUpdate = new HashMap<>();
        teamUpdate.put("members", FieldValue.arrayUnion(firebaseUser.getUid()));
        batch.update(database.collection("organizations")
                .document(request.organizationId)
                .collection("teams")
                .document(request.teamId), teamUpdate);

        HashMap<String, Object> userOrgUpdate = new HashMap<>();
        userOrgUpdate.put("organizations", FieldValue.arrayUnion(request.organizationId));
        batch.update(database.collection("users").document(firebaseUser.getUid()), userOrgUpdate);

        HashMap<String, Object> userTeamUpdate = new HashMap<>();
        userTeamUpdate.put("teams", FieldValue.arrayUnion(request.teamId));
        batch.update(database.collection("users").document(firebaseUser.getUid()), userTeamUpdate);

        HashMap<String, Object> userDesignationUpdate = new HashMap<>();
        // Designations are stored as one string per organization joined by #####: organization o1,
        // designation d7 named Manager becomes o1#####d7#####Manager. arrayUnion compares whole
        // strings, so a changed name for the same designation adds a second entry.
        String designationString = request.organizationId
                + "#####" + request.designationId
                + "#####" + request.designationName;
        userDesignationUpdate.put("designations", FieldValue.arrayUnion(designationString));
        batch.update(database.collection("users").document(firebaseUser.getUid()), userDesignationUpdate);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("acceptMemberRequest", e.getMessage());
            }
        });
    }

    /**
     * Reloads the signed-in user's document (getUserInfo stores it through PreferenceStore) and
     * then the user's organizations into HomeActivity.organizations, e.g. after an invitation is
     * accepted. callback may be null.
     */
    public void sync(final SyncCallback callback) {
        // getUserOrganizations runs only after getUserInfo succeeds; an error from either step is
        // forwarded to the callback and ends the chain.
        getUserInfo(new UserInfoCallback() {
            @Override
            public void onSuccess(User user) {
                getUserOrganizations(new OrganizationCallback() {
                    @Override
                    public void onSuccess(ArrayList<Organization> organizations) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Same as getAllMembers but matches the users' teams array, which saveTeam and
     * acceptMemberRequest add to.
     */
    public void getTeamMembers(String teamId,
            MembersCallback callback) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getTeamMembers", "firebase user null");
            return;
        }

        Task<QuerySnapshot> memberTask = database.collection("users")
                .whereArrayContains("teams", teamId)
                .get();

        loadMembersMap(memberTask, firebaseUser, callback);
    }

    /**
     * Mirror of saveAsAdmin for the superAdmins arrays. The organization records the user id,
     * which getUserOrganizations reads for superAdminFlags, and the user records the organization
     * id, which getSuperAdmins queries. Both updates commit together or not at all.
     */
    public void saveAsSuperAdmin(String organizationId,
            String userId,
            final CompletionCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("saveAsAdmin", "firebase user null");
            return;
        }

        WriteBatch batch = database.batch();

        HashMap<String, Object> orgUpdate = new HashMap<>();
        orgUpdate.put("superAdmins", FieldValue.arrayUnion(userId));
        batch.update(database.collection("organizations").document(organizationId), orgUpdate);

        HashMap<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("superAdmins", FieldValue.arrayUnion(organizationId));
        batch.update(database.collection("users").document(userId), userUpdate);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                logger.logError("saveAsAdmin", e.getMessage());
            }
        });
    }

    /**
     * Returns the holidayDate of every holiday in the calendar month that contains date, read from
     * that year's subcollection.
     */
    public void getSpecificMonthHoliday(String organizationId,
            Date date,
            HolidayDatesCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError("There has a problem with user integration, please try again later. If problem persist please contact with support center.");
            }
            logger.logError("getSpecificDateHoliday", "firebase user null");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String yearLabel = String.valueOf(calendar.get(Calendar.YEAR));

        // Moves to midnight on the 1st of date's month. One second earlier becomes startTime, so a
        // holiday stored at midnight on the 1st falls inside the exclusive range.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, -1);
        Date startTime = calendar.getTime();
        // Back to midnight on day 1, then a month on: endTime is midnight on the 1st of the next
        // month, whatever the two months' lengths.
        calendar.add(Calendar.SECOND, 1);
        calendar.add(Calendar.MONTH, 1);
        Date endTime = calendar.getTime();

        Query query = database.collection("yearlyHolidays")
                .document(organizationId)
                .collection(yearLabel)
                .whereGreaterThan("holidayDate", startTime)
                .whereLessThan("holidayDate", endTime);

        loadHolidayDates(query, "getSpecificMonthHoliday", callback);
    }

    /**
     * Receives the field names of the weekly holiday document, as getWeeklyHoliday lists them.
     */
    public interface WeeklyHolidayCallback {
        void onSuccess(ArrayList<String> holidays);

        void onError(String error);
    }

    public interface HolidayDatesCallback {
        void onSuccess(ArrayList<Date> holidays);

        void onError(String error);
    }

    public interface YearlyHolidayCallback {
        void onSuccess(ArrayList<YearlyHoliday> holidays);

        void onError(String error);
    }

    /**
     * Hands over the raw QuerySnapshot; the receiver converts the documents itself.
     */
    public interface RequestMembersCallback {
        void onSuccess(QuerySnapshot snapshot);

        void onError(String error);
    }

    public interface UserSearchCallback {
        void onSuccess(ArrayList<User> users);

        void onError(String error);
    }

    /**
     * teamId echoes the id that was asked for, since the settings list may be empty.
     */
    public interface TeamSettingsCallback {
        void onSuccess(String teamId, ArrayList<TeamSettings> settings);

        void onError(String error);
    }

    /**
     * attendanceMap maps each userId to that user's active records in serverTime order.
     */
    public interface UserAttendanceMapCallback {
        void onSuccess(HashMap<String, ArrayList<AttendanceInfo>> attendanceMap);

        void onError(String error);
    }

    /**
     * userIds are the users with at least one record that day; attendanceMap maps each teamId to
     * that team's merged records.
     */
    public interface TeamAttendanceCallback {
        void onSuccess(ArrayList<String> userIds,
                HashMap<String, ArrayList<AttendanceInfo>> attendanceMap);

        void onError(String error);
    }

    /**
     * getUserIndividualAttendance passes null for userIds and one merged record per day.
     */
    public interface IndividualAttendanceCallback {
        void onSuccess(ArrayList<String> userIds,
                ArrayList<AttendanceInfo> attendances);

        void onError(String error);
    }

    /**
     * attendance is null when the user has no active record today.
     */
    public interface AttendanceCallback {
        void onSuccess(AttendanceInfo attendance);

        void onError(String error);
    }

    public interface RequestCallback {
        void onSuccess(ArrayList<Request> requests);

        void onError(String error);
    }

    /**
     * users and userIds have matching indexes.
     */
    public interface SuperAdminCallback {
        void onSuccess(ArrayList<User> users, ArrayList<String> userIds);

        void onError(String error);
    }

    /**
     * users and userIds have matching indexes.
     */
    public interface AdminCallback {
        void onSuccess(ArrayList<User> users, ArrayList<String> userIds);

        void onError(String error);
    }

    public interface DesignationCallback {
        void onSuccess(ArrayList<Designation> designations);

        void onError(String error);
    }

    /**
     * Keyed by userId; the signed-in user and blank ids are left out.
     */
    public interface MembersCallback {
        void onSuccess(HashMap<String, User> membersMap);

        void onError(String error);
    }

    public interface TeamCallback {
        void onSuccess(ArrayList<Team> teams);

        void onError(String error);
    }

    /**
     * The list passed in is the static HomeActivity.organizations itself.
     */
    public interface OrganizationCallback {
        void onSuccess(ArrayList<Organization> organizations);

        void onError(String error);
    }

    /**
     * user can be null when the profile document does not exist.
     */
    public interface UserInfoCallback {
        void onSuccess(User user);

        void onError(String error);
    }

    /**
     * Used by the write methods; onError receives the Firestore exception message or the fixed
     * sign-in message.
     */
    public interface CompletionCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface SyncCallback {
        void onSuccess();

        void onError(String error);
    }
}
