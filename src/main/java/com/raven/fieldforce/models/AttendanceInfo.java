package com.raven.fieldforce.models;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.GeoPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One attendance record, stored at attendance/{organizationId}/attendanceTimes/{yyyyMM}/time/{id}.
 * Field names are the document's keys.
 */
public class AttendanceInfo {
    /**
     * Not stored by toMap(); the readers fill it from the document id.
     */
    public String attendanceId;
    public String userId;
    public String userName;
    public String teamId;
    public String organizationId;
    public GeoPoint attendanceGeoLocation;
    public String attendanceLocationName;
    public boolean isAutomaticTime;
    public String attendanceInTime;
    public String attendanceSetInTime;
    public String attendanceSetOutTime;
    public GeoPoint attendanceSetGeoLocation;
    public String attendanceSetLocationName;
    public double locationDistance;
    public String locationStatus;
    public boolean isActive;
    public Date serverTime;
    public Date deviceTime;

    /**
     * The fields below are filled by the screens and the readers, never stored.
     */
    public String status;
    public Date attendanceOutTime;
    public String attendanceOutLocationStatus;
    public double attendanceOutLocationDistance;

    public AttendanceInfo() {
    }

    /**
     * Every reader filters on isActive == true and ranges or orders on serverTime, so a written
     * record is always active and gets the server's time. deviceTime is the device clock at the
     * time of writing.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("userName", userName);
        map.put("teamId", teamId);
        map.put("organizationId", organizationId);
        map.put("attendanceGeoLocation", attendanceGeoLocation);
        map.put("attendanceLocationName", attendanceLocationName);
        map.put("isAutomaticTime", isAutomaticTime);
        map.put("attendanceInTime", attendanceInTime);
        map.put("attendanceSetInTime", attendanceSetInTime);
        map.put("attendanceSetOutTime", attendanceSetOutTime);
        map.put("attendanceSetGeoLocation", attendanceSetGeoLocation);
        map.put("attendanceSetLocationName", attendanceSetLocationName);
        map.put("locationDistance", locationDistance);
        map.put("locationStatus", locationStatus);
        map.put("isActive", true);
        map.put("serverTime", FieldValue.serverTimestamp());
        map.put("deviceTime", new Date());
        return map;
    }
}
