/*
 * Each setter writes one key with apply(), which updates the in-memory values at once and saves
 * them to disk in the background. Each getter reads its key with a fixed default: false for most
 * flags, true for place and period, and an empty string for email, user id and custom device id.
 * Every instance opens the same file through the App singleton, so a value written through one
 * instance is read by all the others.
 */
package com.fenvitor.beaglepro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitor.beaglepro.App;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings and login state, kept in the SharedPreferences file "beagle".
 */
public class SPUtils {

    private static final String KEY_LOGGED = "logged";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CUSTOM_DEVICE_ID = "custom_device_id";
    private static final String KEY_SHOW_ON_STATUS_BAR = "show_on_status_bar";
    private static final String KEY_SILENT = "silent_enable";
    private static final String KEY_LOCATION = "location_enable";
    private static final String KEY_PLACE = "place_enable";
    private static final String KEY_PERIOD = "period_enable";
    /**
     * This is a prefix: the device mac is appended to give one key per device, for example
     * "silent_wifis_AA:00:00:00:05:01".
     */
    private static final String KEY_SILENT_WIFIS = "silent_wifis_";

    private final SharedPreferences mSP;

    /**
     * Needs App.getInstance() to return the running application, so construct this only after the
     * application object exists.
     */
    public SPUtils() {
        mSP = App.getInstance().getSharedPreferences("beagle", Context.MODE_PRIVATE);
    }

    public boolean isLogged() {
        return mSP.getBoolean(KEY_LOGGED, false);
    }

    /**
     * Setting this to false leaves the email and user id stored, so a later login screen can still
     * read the saved email.
     */
    public void setLogged(boolean logged) {
        mSP.edit().putBoolean(KEY_LOGGED, logged).apply();
    }

    public String getEmail() {
        return mSP.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        mSP.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getUserId() {
        return mSP.getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        mSP.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getCustomDeviceId() {
        return mSP.getString(KEY_CUSTOM_DEVICE_ID, "");
    }

    public void setCustomDeviceId(String id) {
        mSP.edit().putString(KEY_CUSTOM_DEVICE_ID, id).apply();
    }

    public boolean isShowOnStatusBar() {
        return mSP.getBoolean(KEY_SHOW_ON_STATUS_BAR, false);
    }

    public void setShowOnStatusBar(boolean show) {
        mSP.edit().putBoolean(KEY_SHOW_ON_STATUS_BAR, show).apply();
    }

    public boolean isSilentEable() {
        return mSP.getBoolean(KEY_SILENT, false);
    }

    public void setSilentEable(boolean enable) {
        mSP.edit().putBoolean(KEY_SILENT, enable).apply();
    }

    public boolean isLocationEable() {
        return mSP.getBoolean(KEY_LOCATION, false);
    }

    public void setLocationEable(boolean enable) {
        mSP.edit().putBoolean(KEY_LOCATION, enable).apply();
    }

    /**
     * Unlike the other flags, place and period default to true, so they count as on until they are
     * switched off.
     */
    public boolean isPlaceEable() {
        return mSP.getBoolean(KEY_PLACE, true);
    }

    public void setPlaceEable(boolean enable) {
        mSP.edit().putBoolean(KEY_PLACE, enable).apply();
    }

    public boolean isPeriodEable() {
        return mSP.getBoolean(KEY_PERIOD, true);
    }

    public void setPeriodEable(boolean enable) {
        mSP.edit().putBoolean(KEY_PERIOD, enable).apply();
    }

    /**
     * SSIDs (without quotes) of the Wi-Fi networks where the device with this mac stays silent; a copy.
     */
    public Set<String> getSilentWifis(String mac) {
        // The copy lets callers add or remove SSIDs freely, because the set that getStringSet
        // returns must not be modified in place.
        return new HashSet<>(mSP.getStringSet(KEY_SILENT_WIFIS + mac, Collections.emptySet()));
    }

    public void setSilentWifis(String mac, Set<String> ssids) {
        mSP.edit().putStringSet(KEY_SILENT_WIFIS + mac, ssids).apply();
    }
}
