package com.raven.fieldforce.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A user, stored at users/{userId}. designations holds
 * "{organizationId}#####{designationId}#####{designationName}" entries.
 */
public class User {
    public String userId;
    public String userName;
    public String userEmail;
    public String userPhoneNumber;
    public String userPic;
    public String userType;
    public boolean isActive;
    public ArrayList<String> organizations;
    public ArrayList<String> teams;
    public ArrayList<String> designations;

    public User() {
    }

    /**
     * writeUserInfo writes this map with update() on every login, and adds userType itself. The
     * role lists (admins, superAdmins) are never in it, and the group lists only when they are
     * known, so a user with no local copy of them does not wipe them on the server.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("userName", userName);
        map.put("userEmail", userEmail);
        map.put("userPhoneNumber", userPhoneNumber);
        map.put("userPic", userPic);
        map.put("isActive", isActive);
        if (organizations != null) {
            map.put("organizations", organizations);
        }
        if (teams != null) {
            map.put("teams", teams);
        }
        if (designations != null) {
            map.put("designations", designations);
        }
        return map;
    }
}
