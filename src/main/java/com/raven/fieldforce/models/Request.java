package com.raven.fieldforce.models;

/**
 * An invitation to join a team, stored at memberRequests/{requestId}. approvalStatus is 0 pending,
 * 1 accepted and -1 denied.
 */
public class Request {
    public String requestId;
    public String organizationId;
    public String organizationName;
    public String ownerName;
    public String teamId;
    public String teamName;
    public String designationId;
    public String designationName;
    public String requestedToUserId;
    public String requestedToUserName;
    public String requestedToUserEmail;
    public String requestedToUserPhone;
    public String requestedToUserPic;
    public String requestedByUserId;
    public String requestedByUserName;
    public int approvalStatus;

    public Request() {
    }
}
