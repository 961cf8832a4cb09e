/*
 * Plain record of one holiday, with public fields and a no-argument constructor for the database
 * client to fill; toMap gives the same fields back for writing.
 */
package com.raven.fieldforce.models;

import java.util.Date;
import java.util.HashMap;

/**
 * A dated holiday, stored at yearlyHolidays/{organizationId}/{yyyy}/{holidayId}.
 */
public class YearlyHoliday {
    public String holidayId;
    public String holidayName;
    public String organizationId;
    public String creatorId;
    public String modifierId;
    public Date holidayDate;
    public boolean isActive;

    public YearlyHoliday() {
    }

    /**
     * Every field goes in, nulls included; holidayDate stays a Date rather than text.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("holidayId", holidayId);
        map.put("holidayName", holidayName);
        map.put("organizationId", organizationId);
        map.put("creatorId", creatorId);
        map.put("modifierId", modifierId);
        map.put("holidayDate", holidayDate);
        map.put("isActive", isActive);
        return map;
    }
}
