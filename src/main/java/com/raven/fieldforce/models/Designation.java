/*
 * Plain record of one designation: public fields and a no-argument constructor let the database
 * client fill it from a snapshot, as getDesignations does.
 */
package com.raven.fieldforce.models;

import java.util.HashMap;

/**
 * A designation of an organization, stored at organizations/{organizationId}/designations/{id}.
 */
public class Designation {
    public String designationId;
    public String designationName;
    public String organizationId;
    public String creatorId;
    public String modifierId;
    public boolean isActive;

    public Designation() {
    }

    /**
     * Every field goes in under its own name, nulls included, and isActive is false unless set.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("designationId", designationId);
        map.put("designationName", designationName);
        map.put("organizationId", organizationId);
        map.put("creatorId", creatorId);
        map.put("modifierId", modifierId);
        map.put("isActive", isActive);
        return map;
    }
}
