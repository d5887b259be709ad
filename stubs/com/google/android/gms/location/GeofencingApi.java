// Stand-in for Google Play Services (not served here): keeps the geofencing requests it is given, by the
// PendingIntent their transitions are delivered to.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {
    public final Map<PendingIntent, GeofencingRequest> requests = new LinkedHashMap<PendingIntent, GeofencingRequest>();

    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        requests.put(pendingIntent, request);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        requests.remove(pendingIntent);
    }
}
