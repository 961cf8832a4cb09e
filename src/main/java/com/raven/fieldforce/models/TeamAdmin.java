package com.raven.fieldforce.models;

/**
 * A team admin with the name of the admin's designation, as DatabaseRepository reads it.
 */
public class TeamAdmin {
    public User user;
    public String designationName;

    public TeamAdmin() {
    }
}
