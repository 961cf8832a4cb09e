package com.raven.fieldforce.models;

/**
 * An organization member with the name of the member's designation, as DatabaseRepository reads it.
 */
public class Member {
    public User user;
    public String designationName;

    public Member() {
    }
}
