/*
 * Keeps an in-memory map of circular geofences keyed by identifier, saves it as a JSON array in
 * private SharedPreferences and registers the whole set with the Play services GeofencingApi
 * through one PendingIntent aimed at GeofenceService. initialize must run first: it stores the
 * service and client, reloads the saved geofences and registers them. The create methods add to
 * the map, and the saving variants then persist the map and re-register it as a whole.
 * Registration first removes whatever the stored PendingIntent registered before, so the API
 * follows the current map. Each instance builds its Geofence object lazily and caches it, and can
 * write itself back to JSON.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {

    private static String logTag = TSLog.StringCipher.decode("");

    /**
     * Set by registerAll and used by unregisterAll to remove the registered set; null means no
     * registration has happened yet.
     */
    public static PendingIntent geofencePendingIntent;

    /**
     * Identifier to TSGeofence; putting a duplicate identifier replaces the earlier entry. The map
     * is raw-typed, so values are cast on read.
     */
    private static Map geofences = new HashMap();

    /**
     * Both are set only by initialize, and registerAll, remove and unregisterAll dereference the
     * client, so initialize must come first.
     */
    private static BackgroundGeolocationService service;
    private static GoogleApiClient googleApiClient;

    public String identifier;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    /**
     * Bitmask built in the constructor by OR-ing the enabled transition constants.
     */
    public int transitionTypes;
    
    public int transitionFlag;

    /**
     * Null until initialize; save and removeAll return early while it is null.
     */
    private static SharedPreferences preferences;
    
    /**
     * Built on the first toGeofence call and reused afterward.
     */
    private Geofence geofence;

    /**
     * Store a reference to GoogleApiClient and BackgroundGeolocationService
     * Then load stored Geofences themselves.
     * @param service
     * @param googleApiClient
     */
    public static void initialize(BackgroundGeolocationService service, GoogleApiClient googleApiClient) {
        TSGeofence.googleApiClient = googleApiClient;
        TSGeofence.service = service;
        // Preferences must be set before load reads them, and load must run before registerAll so
        // that the reloaded map is what gets registered.
        preferences = service.getSharedPreferences(logTag, Context.MODE_PRIVATE);

        load();
        registerAll();
    }

    /**
     * Create an instance of <code>TSGeofence</code>
     */
    public static TSGeofence create(
        String identifier,
        float radius,
        double latitude,
        double longitude,
        boolean notifyOnEntry,
        boolean notifyOnExit,
        boolean notifyOnDwell,
        int loiteringDelay
    ) {
        // The constructor turns the three notify flags into the transitionTypes mask used when
        // building.
        TSGeofence tsgeofence = new TSGeofence(
                identifier,
                radius,
                latitude,
                longitude,
                notifyOnEntry,
                notifyOnExit,
                notifyOnDwell,
                loiteringDelay
        );
        // Build it first: an invalid geofence throws IllegalArgumentException here, before it is kept.
        tsgeofence.toGeofence();
        // Add it to our hash of identifiers
        geofences.put(identifier, tsgeofence);

        TSLog.logInfo(TSLog.StringCipher.decode("") + identifier);

        return tsgeofence;
    }

    /**
     * Same as create, but also persists the map and re-registers every geofence. When the client
     * is disconnected, registerAll does nothing, so the new geofence is saved and will be
     * registered on the next initialize.
     */
    public static TSGeofence createAndSave(
        String identifier,
        float radius,
        double latitude,
        double longitude,
        boolean notifyOnEntry,
        boolean notifyOnExit,
        boolean notifyOnDwell,
        int loiteringDelay
    ) {        
        TSGeofence tsgeofence = TSGeofence.create(
                identifier,
                radius,
                latitude,
                longitude,
                notifyOnEntry,
                notifyOnExit,
                notifyOnDwell,
                loiteringDelay
        );
        // Save geofences to preferences where they'll be reloaded
        TSGeofence.save();
        TSGeofence.registerAll();
        
        return tsgeofence;
    }

    /**
     * Missing notify flags default to false and a missing loiteringDelay to 0, while identifier,
     * radius, latitude and longitude are required. A missing required key or a geofence rejected
     * by toGeofence stops the batch and returns false. Entries created before the failure stay in
     * the map but are neither saved nor registered by this call.
     */
    public static boolean addAllFromJson(JSONArray params) {
        try {
            for (int i=0; i<params.length(); i++) {
                JSONObject jsonGeofence = params.getJSONObject(i);
                try {
                    boolean notifyOnEntry = (jsonGeofence.has(TSLog.StringCipher.decode(""))) ? jsonGeofence.getBoolean(TSLog.StringCipher.decode("")) : false;
                    boolean notifyOnExit = (jsonGeofence.has(TSLog.StringCipher.decode(""))) ? jsonGeofence.getBoolean(TSLog.StringCipher.decode("")) : false;
                    boolean notifyOnDwell = (jsonGeofence.has(TSLog.StringCipher.decode(""))) ? jsonGeofence.getBoolean(TSLog.StringCipher.decode("")) : false;
                    int loiteringDelay = (jsonGeofence.has(TSLog.StringCipher.decode(""))) ? jsonGeofence.getInt(TSLog.StringCipher.decode("")) : 0;

                    TSGeofence.create(
                            jsonGeofence.getString(TSLog.StringCipher.decode("")),
                            (float) jsonGeofence.getDouble(TSLog.StringCipher.decode("")),
                            jsonGeofence.getDouble(TSLog.StringCipher.decode("")),
                            jsonGeofence.getDouble(TSLog.StringCipher.decode("")),
                            notifyOnEntry,
                            notifyOnExit,
                            notifyOnDwell,
                            loiteringDelay
                    );
                } catch (IllegalArgumentException e) {
                    TSLog.logError(TSLog.StringCipher.decode(""));
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (JSONException e) {
            TSLog.logError(TSLog.StringCipher.decode(""));
            e.printStackTrace();
            return false;
        }
        
        // Save and register run only once, after every entry has been created.
        save();
        registerAll();
        
        return true;
    }
    
    /**
     * An unknown identifier returns false without touching preferences or the registration.
     * Otherwise the entry is removed and saved, and re-registration runs only while the client is
     * connected.
     */
    public static boolean remove(String identifier) {
        if (geofences.containsKey(identifier)) {
            TSLog.logInfo(HttpRequest.StringDecoder.decode("") + identifier);

            geofences.remove(identifier);

            save();

            if (googleApiClient.isConnected()) {
                registerAll();
            }

            return true;
        }

        return false;
    }

    /**
     * Unregisters before clearing the map, while the PendingIntent from the last registration is
     * still available. Saving the empty map then means the next load restores nothing.
     */
    public static void removeAll() {
        if (preferences == null) return;
        unregisterAll();
        geofences = new HashMap();

        save();

        TSLog.logInfo(TSLog.StringCipher.decode(""));
    }

    /**
     * Save all the geofences into preferences.
     */
    private static void save () {
        if (preferences == null) {
            return;
        }
        // Every map entry is serialized with toJson into one array stored under a single key;
        // apply() writes the change asynchronously.
        JSONArray jsonGeofences = new JSONArray();

        Iterator it = geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            TSGeofence tsgeofence = (TSGeofence) pair.getValue();
            jsonGeofences.put(tsgeofence.toJson());
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TSLog.StringCipher.decode(""), jsonGeofences.toString());
        editor.apply();

        TSLog.logInfo(TSLog.StringCipher.decode(""));
    }

    /**
     * load geofences into memory from Android's SharedPreference system
     */
    private static void load() {
        JSONArray jsonGeofences;
        try {
            // When no key is stored, the supplied default is parsed instead. If the text is not a
            // JSON array, a warning is logged and nothing is loaded.
            String geofencesJson = preferences.getString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            jsonGeofences = new JSONArray(geofencesJson);
            TSLog.logInfo(HttpRequest.StringDecoder.decode("") + jsonGeofences.length() + HttpRequest.StringDecoder.decode(""));

            for (int i=0; i<jsonGeofences.length(); i++) {
                JSONObject jsonGeofence = jsonGeofences.getJSONObject(i);
                boolean notifyOnEntry = false;
                boolean notifyOnExit = false;
                boolean notifyOnDwell = false;
                int loiteringDelay = 0;
                
                // Optional keys default the same way as in addAllFromJson. A missing required key
                // throws JSONException from the create arguments; the inner catch does not handle
                // that, so the outer catch ends loading and the later entries are skipped.
                if (jsonGeofence.has(HttpRequest.StringDecoder.decode(""))) {
                    notifyOnEntry = jsonGeofence.getBoolean(HttpRequest.StringDecoder.decode(""));
                }
                if (jsonGeofence.has(HttpRequest.StringDecoder.decode(""))) {
                    notifyOnExit = jsonGeofence.getBoolean(HttpRequest.StringDecoder.decode(""));
                }
                if (jsonGeofence.has(HttpRequest.StringDecoder.decode(""))) {
                    notifyOnDwell = jsonGeofence.getBoolean(HttpRequest.StringDecoder.decode(""));
                }
                if (jsonGeofence.has(HttpRequest.StringDecoder.decode(""))) {
                    loiteringDelay = jsonGeofence.getInt(HttpRequest.StringDecoder.decode(""));
                }
                // If transition flags are all disabled, notifyOnEntry
                // because there has to be at least one active flag.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    notifyOnEntry = true;
                }

                try {
                    TSGeofence tsGeofence = TSGeofence.create(
                        jsonGeofence.getString(HttpRequest.StringDecoder.decode("")),
                        (float) jsonGeofence.getDouble(HttpRequest.StringDecoder.decode("")),
                        jsonGeofence.getDouble(HttpRequest.StringDecoder.decode("")),
                        jsonGeofence.getDouble(HttpRequest.StringDecoder.decode("")),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loiteringDelay
                    );

                    geofences.put(tsGeofence.identifier, tsGeofence);
                } catch (IllegalArgumentException e) {
                    // Only this entry is skipped when toGeofence rejects its values, and loading
                    // continues with the next one.
                    Log.w(logTag, HttpRequest.StringDecoder.decode(""));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.w(logTag, HttpRequest.StringDecoder.decode(""));
            e.printStackTrace();
        }
    }

    /**
     * Remove all registered geofences from the GeofencingApi
     */
    public static void unregisterAll() {
        // Does nothing unless there is a PendingIntent from an earlier registration and the client
        // is connected.
        if (geofencePendingIntent != null && googleApiClient.isConnected()) {
            TSLog.logInfo(HttpRequest.StringDecoder.decode(""));
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencePendingIntent);
        }
    }

    /**
     * Register all TSGeofence instances with GeofencingApi
     */
    public static void registerAll() {
        // While the client is disconnected, the previous registration and the stored PendingIntent
        // are left as they are.
        if (!googleApiClient.isConnected()) {
            return;
        }

        // Remove previously registered geofences before re-registering.
        unregisterAll();

        // If there's no more geofences, we're done.
        if (geofences.isEmpty()) {
            // An empty map leaves the API with nothing registered, because the old set was removed
            // just above.
            return;
        }

        GeofencingRequest.Builder geofencesToAdd = new GeofencingRequest.Builder();

        // A device that is already inside a geofence when it is added gets an enter transition
        // straight away.
        geofencesToAdd.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add all geofences to the request
        Iterator it = geofences.values().iterator();
        while (it.hasNext()) {
            TSGeofence tsGeofence = (TSGeofence) it.next();
            // toGeofence returns the cached object, so the same Geofence is added again on each
            // re-registration.
            geofencesToAdd.addGeofence(tsGeofence.toGeofence());
        }
        
        GeofencingRequest gfRequest = geofencesToAdd.build();

        Intent intent = new Intent(service, GeofenceService.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, each call matches and updates the same
        // PendingIntent for GeofenceService instead of creating a new one.
        geofencePendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.GeofencingApi.addGeofences(googleApiClient, gfRequest, geofencePendingIntent);

        TSLog.logInfo(TSLog.StringCipher.decode("") + geofences.size() + TSLog.StringCipher.decode(""));
    }

    /**
     * The mask uses the GeofencingApi constants ENTER=1, EXIT=2 and DWELL=4. For example, entry
     * and exit enabled give 1|2 = 3, and all three give 7.
     */
    public TSGeofence (String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.identifier = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;

        this.transitionTypes = 0;
        if (this.notifyOnEntry) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    /**
     * Because the result is cached, changing the public fields after the first call does not
     * change the Geofence that gets registered. The loitering delay, in milliseconds, only matters
     * when the dwell transition is set.
     */
    public Geofence toGeofence () {
        if (geofence != null) {
            return geofence;
        }

        geofence = new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(this.identifier)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(-1) // Never expire.
                .setTransitionTypes(this.transitionTypes)
                .setLoiteringDelay(this.loiteringDelay)
                .build();

        return geofence;
    }

    /**
     * Returns the shared PendingIntent from the last registerAll, or null before any registration.
     */
    public PendingIntent getPendingIntent (BackgroundGeolocationService service) {
        return geofencePendingIntent;
    }
    
    /**
     * Writes the same keys that load reads back. org.json's put throws for NaN or infinite
     * doubles, and in that case the object is returned with the later keys left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(TSLog.StringCipher.decode(""),  this.identifier);
            json.put(TSLog.StringCipher.decode(""),      this.radius);
            json.put(TSLog.StringCipher.decode(""),    this.latitude);
            json.put(TSLog.StringCipher.decode(""),   this.longitude);
            json.put(TSLog.StringCipher.decode(""), this.notifyOnEntry);
            json.put(TSLog.StringCipher.decode(""), this.notifyOnExit);
            json.put(TSLog.StringCipher.decode(""), this.notifyOnDwell);
            json.put(TSLog.StringCipher.decode(""), this.loiteringDelay);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;
    }
}
