package com.raven.fieldforce.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An organization, stored at organizations/{organizationId}. Serializable because it travels in
 * fragment arguments under "organization".
 */
public class Organization implements Serializable {
    private static final long serialVersionUID = 1L;

    public String organizationId;
    public String organizationName;
    public String ownerId;
    public String ownerName;
    public ArrayList<String> superAdmins;
    public ArrayList<String> admins;
    public ArrayList<String> teamAdmins;
    public ArrayList<String> teams;

    public Organization() {
    }

    /**
     * The organization's name, or "" when it has none.
     */
    @Override
    public String toString() {
        return organizationName == null ? "" : organizationName;
    }
}
