package com.raven.fieldforce.models;

/**
 * One user's monthly count of attendance days by distance band. Built by the location summary
 * screen, never stored.
 */
public class LocationSummary {
    public String userId;
    public String userName;
    public String teamId;
    public String organizationId;
    public int total;
    public int present;
    public int perfect;
    public int near;
    public int okay;
    public int notOkay;
    public int far;
    public int tooFar;

    public LocationSummary() {
    }
}
