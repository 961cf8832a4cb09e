package com.raven.fieldforce.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A team, stored at organizations/{organizationId}/teams/{teamId}. Serializable because it travels
 * in fragment arguments under "team".
 */
public class Team implements Serializable {
    private static final long serialVersionUID = 1L;

    public String teamId;
    public String teamName;
    public String organizationId;
    public String creatorId;

    public Team() {
    }

    /**
     * Leaves out the team's members: saveTeam writes this map with update(), and the members are
     * added on the server by accepted requests.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("teamId", teamId);
        map.put("teamName", teamName);
        map.put("organizationId", organizationId);
        map.put("creatorId", creatorId);
        return map;
    }
}
