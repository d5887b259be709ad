/*
 * Holds the service's settings as one static Bundle. defaults() fills every known key with its
 * typed default. load() rebuilds the Bundle from those defaults, overlays the JSON config read
 * from the preferences given to init(), then restores the persisted motion state. Because put()
 * keeps each known key in its default's type, the typed getters always find their type. init()
 * must run before load(), setIsMoving() and activityIsLoaded(), which use the preferences;
 * setIsMoving() is the only writer back to them.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's configuration: defaults overlaid with the JSON config kept in SharedPreferences.
 */
class Settings {
    /**
     * Replaced as a whole by load(); until then it holds the defaults, so the getters work before
     * any config is read.
     */
    static Bundle values = defaults();

    private static SharedPreferences preferences;
    /**
     * Set by load() or put() on a config that does not parse or a value that fits no setting, and
     * cleared only at the start of the next load().
     */
    private static boolean warning = false;
    /**
     * Kept outside both the Bundle and the preferences, so it survives load() and lasts only as
     * long as the process.
     */
    private static boolean disableAutoSync = false;

    /**
     * A new Bundle on each call, so a load() never keeps values from an earlier config.
     */
    private static Bundle defaults() {
        Bundle defaults = new Bundle();
        defaults.putBoolean("debug", false);
        defaults.putBoolean("foregroundService", false);
        defaults.putBoolean("stopOnTerminate", true);
        defaults.putInt("desiredAccuracy", 0);
        defaults.putFloat("distanceFilter", 10f);
        defaults.putLong("deferTime", 0L);
        defaults.putLong("locationUpdateInterval", 1000L);
        defaults.putLong("fastestLocationUpdateInterval", 1000L);
        defaults.putBoolean("isMoving", false);
        defaults.putInt("locationTimeout", BackgroundGeolocationService.DEFAULT_LOCATION_TIMEOUT);
        defaults.putInt("maxRecordsToPersist", -1);
        defaults.putBoolean("autoSync", true);
        defaults.putBoolean("batchSync", false);
        defaults.putLong("stopTimeout", 5L);
        defaults.putFloat("stationaryRadius", 25f);
        defaults.putBoolean("disableElasticity", false);
        defaults.putBoolean("forceReloadOnLocationChange", false);
        defaults.putBoolean("forceReloadOnMotionChange", false);
        defaults.putBoolean("forceReloadOnGeofence", false);
        return defaults;
    }

    static void init(SharedPreferences prefs) {
        preferences = prefs;
    }

    /**
     * Reads the stored config over the defaults; a config or value that does not fit is a warning.
     */
    static void load() {
        values = defaults();
        warning = false;
        // The key ConfigResponseListener writes the config under.
        String config = preferences.getString(TSLog.StringCipher.decrypt(""), null);
        if (config != null) {
            try {
                JSONObject json = new JSONObject(config);
                Iterator keys = json.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    put(key, json.get(key));
                }
            } catch (JSONException e) {
                // A config that does not parse leaves every default in place and raises the
                // warning.
                warning = true;
                TSLog.logWarning(e.getMessage());
            }
        }
        // The persisted motion state wins over the config's isMoving; the config's value, or the
        // default false, is used only when none was persisted.
        values.putBoolean("isMoving", preferences.getBoolean("isMoving", getIsMoving()));
    }

    /**
     * Stores a config value in the type of its setting's default, or of its own JSON type when it is no setting.
     */
    private static void put(String key, Object value) {
        // A known key is converted to its default's type, and an unknown key takes its JSON
        // value's own type. For example, distanceFilter 50 arrives as an Integer, skips the
        // Integer and Long branches because its default is a Float, and is stored as 50f.
        Object setting = values.containsKey(key) ? values.get(key) : value;
        if ((setting instanceof Boolean) && (value instanceof Boolean)) {
            values.putBoolean(key, (Boolean) value);
        } else if ((setting instanceof Integer) && (value instanceof Number)) {
            values.putInt(key, ((Number) value).intValue());
        } else if ((setting instanceof Long) && (value instanceof Number)) {
            values.putLong(key, ((Number) value).longValue());
        } else if ((setting instanceof Float) && (value instanceof Number)) {
            values.putFloat(key, ((Number) value).floatValue());
        } else if (setting instanceof Double) {
            // No default is a Double, so only an unknown key gets here, and then value is that
            // same Double.
            values.putDouble(key, (Double) value);
        } else if (!(setting instanceof Boolean) && !(setting instanceof Number)) {
            // Every default is a Boolean or a Number, so only unknown keys get here. Their
            // strings, objects and arrays are stored as text: params {"user":7} becomes the string
            // {"user":7}.
            values.putString(key, value.toString());
        } else {
            // Reached only by a known key whose value has the wrong kind, such as distanceFilter
            // "far". The default is kept and the key is logged.
            warning = true;
            TSLog.logWarning(key);
        }
    }

    static void print() {
        TSLog.logFormatted(values.toString());
    }

    /**
     * True once init() has been given preferences, which load() and setIsMoving() need.
     */
    static boolean isValid() {
        return preferences != null;
    }

    /**
     * The host marks its activity unloaded under its package name; until then it is loaded.
     */
    static boolean activityIsLoaded(String packageName) {
        return preferences.getBoolean(packageName, true);
    }

    static boolean hasWarning() {
        return warning;
    }

    static boolean getDebug() {
        return values.getBoolean("debug");
    }

    static boolean getForegroundService() {
        return values.getBoolean("foregroundService");
    }

    static boolean getStopOnTerminate() {
        return values.getBoolean("stopOnTerminate");
    }

    static Integer getDesiredAccuracy() {
        return values.getInt("desiredAccuracy");
    }

    static float getDistanceFilter() {
        return values.getFloat("distanceFilter");
    }

    static long getDeferTime() {
        return values.getLong("deferTime");
    }

    static long getLocationUpdateInterval() {
        return values.getLong("locationUpdateInterval");
    }

    static long getFastestLocationUpdateInterval() {
        return values.getLong("fastestLocationUpdateInterval");
    }

    static Boolean getIsMoving() {
        return values.getBoolean("isMoving");
    }

    /**
     * The motion state is kept in the preferences, so that a restarted service adopts it.
     */
    static void setIsMoving(Boolean isMoving) {
        // isMoving must not be null, because it is unboxed for both the Bundle and the editor.
        // apply() writes in the background, but the in-memory preferences already return the new
        // value to the next load().
        values.putBoolean("isMoving", isMoving);
        preferences.edit().putBoolean("isMoving", isMoving).apply();
    }

    static int getLocationTimeout() {
        return values.getInt("locationTimeout");
    }

    static int getMaxRecordsToPersist() {
        return values.getInt("maxRecordsToPersist");
    }

    static boolean getAutoSync() {
        return values.getBoolean("autoSync");
    }

    static boolean getBatchSync() {
        return values.getBoolean("batchSync");
    }

    static boolean getDisableAutoSync() {
        return disableAutoSync;
    }

    static void setDisableAutoSync(boolean disable) {
        disableAutoSync = disable;
    }

    static long getStopTimeout() {
        return values.getLong("stopTimeout");
    }

    static float getStationaryRadius() {
        return values.getFloat("stationaryRadius");
    }

    static boolean getDisableElasticity() {
        return values.getBoolean("disableElasticity");
    }

    /**
     * Elasticity: one distance filter for each 5 m/s of speed (rounded), and at least one.
     */
    static float calculateDistanceFilter(float speed) {
        // Math.round rounds half up, so 12.5 m/s gives 2.5, which is 3 filters. With a 20 m
        // filter, 7 m/s gives 1.4, so 1 step and 20 m, and 30 m/s gives 6 steps and 120 m. Speeds
        // under 2.5 m/s, including 0 and negatives, round to 0 or less and are raised to 1.
        int steps = Math.max(1, Math.round(speed / 5f));
        return steps * getDistanceFilter();
    }

    static boolean getForceReloadOnLocationChange() {
        return values.getBoolean("forceReloadOnLocationChange");
    }

    static boolean getForceReloadOnMotionChange() {
        return values.getBoolean("forceReloadOnMotionChange");
    }

    static boolean getForceReloadOnGeofence() {
        return values.getBoolean("forceReloadOnGeofence");
    }
}
