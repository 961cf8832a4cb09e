package com.raven.fieldforce.models;

/**
 * One user's monthly attendance counts. Built by the summary screen, never stored.
 */
public class Summary {
    public String userId;
    public String userName;
    public String teamId;
    public String organizationId;
    public int total;
    public int present;
    public int absent;
    public int late;
    public int others;

    public Summary() {
    }
}
