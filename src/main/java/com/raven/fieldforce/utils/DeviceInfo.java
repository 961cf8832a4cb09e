package com.raven.fieldforce.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.raven.fieldforce.app.MyApp;

import java.util.HashMap;
import java.util.UUID;

/**
 * Describes this device for the records written with attendance and under users/{uid}/devices.
 */
public class DeviceInfo {

    /**
     * The device's ANDROID_ID, which needs no permission. Where the system has none, an id made
     * once and kept in its own preferences file is used, so the device document id stays the same
     * (clearPreferences, on the "RAS" file, does not touch it).
     */
    public static String getDeviceId() {
        Context context = MyApp.getContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences pref = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        String deviceId = pref.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            pref.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G950F"; the model alone when it already starts
     * with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null
                && model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Extra fields for the device document. writeUserInfo adds the token, id, name and OS version.
     */
    public static HashMap<String, Object> getDeviceInfo() {
        HashMap<String, Object> info = new HashMap<>();
        info.put("deviceBrand", Build.BRAND);
        info.put("deviceManufacturer", Build.MANUFACTURER);
        info.put("deviceModel", Build.MODEL);
        info.put("deviceOsRelease", Build.VERSION.RELEASE);
        info.put("appVersion", MyApp.getVersionCode());
        return info;
    }
}
