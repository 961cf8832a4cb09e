package com.raven.fieldforce.tasks;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.raven.fieldforce.app.MyApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up addresses off the main thread, by place name or by position, and hands them to the
 * listener on the main thread. The list is never null: a failed lookup gives an empty one.
 */
public class GeocodeTask extends AsyncTask<Void, Void, ArrayList<Address>> {
    private static final String TAG = "GeocodeTask";
    /**
     * A name search offers several places to choose from; a position needs only the nearest
     * address.
     */
    private static final int MAX_RESULTS_BY_NAME = 5;
    private static final int MAX_RESULTS_BY_POSITION = 1;

    private final boolean byName;
    private final String locationName;
    private final double latitude;
    private final double longitude;
    private final GeocodeListener listener;

    public GeocodeTask(String locationName, GeocodeListener listener) {
        this.byName = true;
        this.locationName = locationName;
        this.latitude = 0;
        this.longitude = 0;
        this.listener = listener;
    }

    public GeocodeTask(double latitude, double longitude, GeocodeListener listener) {
        this.byName = false;
        this.locationName = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Address> doInBackground(Void... params) {
        Geocoder geocoder = new Geocoder(MyApp.getContext(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            if (byName) {
                addresses = geocoder.getFromLocationName(locationName, MAX_RESULTS_BY_NAME);
            } else {
                addresses = geocoder.getFromLocation(latitude, longitude, MAX_RESULTS_BY_POSITION);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Geocoding failed: " + e.getMessage());
        }
        return addresses == null ? new ArrayList<Address>() : new ArrayList<>(addresses);
    }

    @Override
    protected void onPostExecute(ArrayList<Address> addresses) {
        if (listener != null) {
            listener.onGeocodeResult(addresses);
        }
    }

    public interface GeocodeListener {
        void onGeocodeResult(ArrayList<Address> addresses);
    }
}
