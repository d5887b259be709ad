/*
 * Annotates fused location results before handing them to the rest of the app. The intent's action
 * string is parsed as a JSON object of extra properties, and battery level and charging state are
 * read once from the sticky battery broadcast. Up to three of those properties, the battery values
 * and a fresh random identifier are copied into each location's extras bundle. Each annotated
 * location is logged, and the whole LocationResult is posted on the default EventBus.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that receives location results, annotates each location and posts the result via EventBus.
 */
public class LocationService extends IntentService {
    private static final String logTag                  = HttpRequest.StringDecoder.decode("");

    private static final float metersPerKilometer       = 1000.0f;

    /**
     * IntentService passes this name to its worker thread, and onHandleIntent runs there, one
     * queued intent at a time.
     */
    public LocationService () {
        super(TSLog.StringCipher.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without a location result is ignored entirely, so nothing is logged or posted
        // for it.
        if (LocationResult.hasResult(intent)) {
            // The intent action carries a JSON object of properties attached to each recorded location.
            String locationExtras = intent.getAction();
            // Starts as an empty object so that the has() checks below simply fail when the action
            // is null or is not valid JSON; a parse error is printed and processing continues.
            JSONObject jsonLocationExtras = new JSONObject();
            if (locationExtras != null) {
                try {
                    jsonLocationExtras = new JSONObject(locationExtras);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Read values from the current sticky broadcast.
            IntentFilter batteryFilter = new IntentFilter(HttpRequest.StringDecoder.decode(""));
            // Registering a null receiver returns the current sticky intent without subscribing to
            // later broadcasts, so there is nothing to unregister.
            Intent batteryStatus = registerReceiver(null, batteryFilter);
            int level = batteryStatus.getIntExtra(HttpRequest.StringDecoder.decode(""), -1);
            int scale = batteryStatus.getIntExtra(HttpRequest.StringDecoder.decode(""), -1);
            // The float cast avoids integer division: level 45 with scale 100 gives 0.45 rather
            // than 0.
            final float batteryLevel = (float) level / scale;
            int status = batteryStatus.getIntExtra(HttpRequest.StringDecoder.decode(""), -1);
            // A full battery counts as charging, so a device at 100% that is still plugged in
            // reports true.
            final boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (status == BatteryManager.BATTERY_STATUS_FULL);
            
            TSLog.logWrapped(HttpRequest.StringDecoder.decode(""));
            LocationResult result = LocationResult.extractResult(intent);
            List<Location> locations = result.getLocations();
            // Locations are changed in place inside the result object, so the result posted after
            // the loop carries every annotation.
            for (Location location : locations) {
                // Append extra info to each location
                Bundle extras = location.getExtras();
                // A location may arrive with no extras, so a new bundle is made to give the puts
                // below a target.
                if (extras == null) {
                    extras = new Bundle();
                }
                // Each optional property is copied only when present. A value that cannot be read
                // as the requested type throws JSONException, which skips the remaining optional
                // keys for this location but still adds battery data and the identifier.
                try {
                    if (jsonLocationExtras.has(HttpRequest.StringDecoder.decode(""))) {
                        extras.putString(HttpRequest.StringDecoder.decode(""), jsonLocationExtras.getString(HttpRequest.StringDecoder.decode("")));
                    }
                    if (jsonLocationExtras.has(HttpRequest.StringDecoder.decode(""))) {
                        extras.putBoolean(HttpRequest.StringDecoder.decode(""), jsonLocationExtras.getBoolean(HttpRequest.StringDecoder.decode("")));
                    }
                    if (jsonLocationExtras.has(HttpRequest.StringDecoder.decode(""))) {
                        extras.putString(HttpRequest.StringDecoder.decode(""), jsonLocationExtras.getString(HttpRequest.StringDecoder.decode("")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The battery values were read once before the loop, so every location in one
                // batch gets the same level and charging state.
                extras.putFloat(HttpRequest.StringDecoder.decode(""), batteryLevel);
                extras.putBoolean(HttpRequest.StringDecoder.decode(""), isCharging);
                // Random identifier for each location
                extras.putString(HttpRequest.StringDecoder.decode(""), UUID.randomUUID().toString());

                // Writing the bundle back is required when it was newly created, since otherwise
                // it would not be attached to the location.
                location.setExtras(extras);
                TSLog.logValue(location.toString());
            }

            // Post result via EventBus:
            EventBus.getDefault().post(result);
        }
    }
}
