/*
 * Handles geofence transition intents from Google Play services on a background worker thread. It
 * stops at events that report an error. Otherwise it adds three values to the triggering
 * Location's extras: a fixed marker string, the battery fraction and a charging flag read from the
 * sticky battery broadcast. For enter, exit and dwell transitions it then posts the
 * GeofencingEvent on the default EventBus.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

/**
 * A service that receives geofence transition changes.
 * This service receives geofence transition events from Location services.
 */
public class GeofenceService extends IntentService {
    private static final String logTag = TSLog.StringCipher.decrypt("");

    public GeofenceService() {
        super(TSLog.StringCipher.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // First, get the Geofencing API event.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + event);
        if (event.hasError()) {
            Log.e(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + event.getErrorCode());
            return;
        }

        // Location object.
        Location location = event.getTriggeringLocation();
        // Existing extras are kept and added to; a new Bundle is created only when the location
        // has none.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));

        // Read battery level and charging state from the sticky broadcast
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(HttpRequest.StringDecoder.decode("")));
        // Registering a null receiver registers nothing and just returns the current sticky
        // battery intent. Missing extras default to -1.
        int level = batteryStatus.getIntExtra(HttpRequest.StringDecoder.decode(""), -1);
        int scale = batteryStatus.getIntExtra(HttpRequest.StringDecoder.decode(""), -1);
        // The cast to float avoids integer division, which would truncate to 0. For example, level
        // 45 with scale 100 gives 0.45.
        float batteryLevel = (float)level / scale;
        extras.putFloat(HttpRequest.StringDecoder.decode(""), batteryLevel);

        int status = batteryStatus.getIntExtra(HttpRequest.StringDecoder.decode(""), -1);
        // A full battery also counts as charging, so a topped-up device on its charger reports
        // true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        extras.putBoolean(HttpRequest.StringDecoder.decode(""), isCharging);

        // The extras are set back explicitly because a new Bundle may have been created above.
        location.setExtras(extras);

        // Get the transition type and notify if we're interested in the type.
        int geofenceTransition = event.getGeofenceTransition();
        // Any other transition value posts nothing.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(event);
                break;
        }
    }
}
