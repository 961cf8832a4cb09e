package com.raven.fieldforce.models;

/**
 * One page of the first-run tour. tourIcon is a drawable resource.
 */
public class Tour {
    public String tourTitle;
    public String tourDescription;
    public int tourIcon;

    public Tour() {
    }
}
