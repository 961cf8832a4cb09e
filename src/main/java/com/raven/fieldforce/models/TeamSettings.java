/*
 * Holds a team's attendance settings as public fields that Firestore fills and that toMap reads
 * back out for writing. For fragment arguments it is Serializable with a custom stream:
 * defaultWriteObject writes the twelve fields named in serialPersistentFields, then writeObject
 * appends a presence flag and, if set, the location's latitude and longitude. readObject must
 * consume exactly that sequence in the same order to rebuild the GeoPoint.
 */
package com.raven.fieldforce.models;

import com.google.firebase.firestore.GeoPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * A team's attendance settings (place, in and out time, date range), stored at
 * attendance/{organizationId}/attendanceSettings/{teamSettingsId}. Serializable because it travels
 * in fragment arguments under "teamSettings".
 */
public class TeamSettings implements Serializable {
    /**
     * Written into every serialized form; reading a stream whose value differs fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * GeoPoint is not Serializable, so setGeoLocation is left out of the serialized form and
     * written as its latitude and longitude by writeObject. The field itself stays a plain public
     * field, so Firestore still fills it from the document.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("teamSettingsId", String.class),
            new ObjectStreamField("teamId", String.class),
            new ObjectStreamField("teamName", String.class),
            new ObjectStreamField("organizationId", String.class),
            new ObjectStreamField("inTime", String.class),
            new ObjectStreamField("outTime", String.class),
            new ObjectStreamField("setLocationName", String.class),
            new ObjectStreamField("creatorId", String.class),
            new ObjectStreamField("modifierId", String.class),
            new ObjectStreamField("setFromDate", Date.class),
            new ObjectStreamField("setToDate", Date.class),
            new ObjectStreamField("isActive", boolean.class)
    };

    public String teamSettingsId;
    public String teamId;
    public String teamName;
    public String organizationId;
    public String inTime;
    public String outTime;
    public String setLocationName;
    public String creatorId;
    public String modifierId;
    public Date setFromDate;
    public Date setToDate;
    /**
     * Absent from serialPersistentFields, so defaultWriteObject skips it and writeObject carries
     * it by hand.
     */
    public GeoPoint setGeoLocation;
    public boolean isActive;

    public TeamSettings() {
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("teamSettingsId", teamSettingsId);
        map.put("teamId", teamId);
        map.put("teamName", teamName);
        map.put("organizationId", organizationId);
        map.put("inTime", inTime);
        map.put("outTime", outTime);
        map.put("setLocationName", setLocationName);
        map.put("creatorId", creatorId);
        map.put("modifierId", modifierId);
        map.put("setFromDate", setFromDate);
        map.put("setToDate", setToDate);
        // Here the GeoPoint goes in whole, since Firestore stores it natively; only Java
        // serialization needs it split.
        map.put("setGeoLocation", setGeoLocation);
        map.put("isActive", isActive);
        return map;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The flag tells readObject whether two doubles follow. Example: a location of 23.8, 90.4
        // appends true, 23.8, 90.4; a null location appends only false.
        out.writeBoolean(setGeoLocation != null);
        if (setGeoLocation != null) {
            out.writeDouble(setGeoLocation.getLatitude());
            out.writeDouble(setGeoLocation.getLongitude());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must run first, as defaultWriteObject ran first in writeObject; reading the flag earlier
        // would misread the default fields.
        in.defaultReadObject();
        // When false, setGeoLocation stays null, since deserialization leaves fields it does not
        // read at their defaults.
        if (in.readBoolean()) {
            double latitude = in.readDouble();
            double longitude = in.readDouble();
            setGeoLocation = new GeoPoint(latitude, longitude);
        }
    }
}
