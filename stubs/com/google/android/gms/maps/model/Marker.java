// Stand-in for Google Maps' Marker: a marker on the map, kept by the map, not drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
