// Stand-in for Google Play Services (not served here): a geofence transition delivered in an Intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent implements Parcelable {
    public static final String EXTRA = "com.google.android.gms.location.GeofencingEvent";

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    public GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /**
     * @return the event the Intent carries; an Intent without one gives an event with an error code
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        // A null Intent, or one without the extra, gives an event with error code -1 here; Play
        // Services returns null for a null Intent.
        GeofencingEvent event = (intent != null) ? (GeofencingEvent) intent.getParcelableExtra(EXTRA) : null;
        return (event != null) ? event : new GeofencingEvent(-1, -1, new ArrayList<Geofence>(), null);
    }

    public boolean hasError() {
        // A code of 0 also counts as no error here; in Play Services, hasError is true for any
        // code other than -1.
        return errorCode != -1 && errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeInt(geofenceTransition);
        dest.writeInt(triggeringGeofences.size());
        for (Geofence geofence : triggeringGeofences) {
            dest.writeString(geofence.requestId);
            dest.writeDouble(geofence.latitude);
            dest.writeDouble(geofence.longitude);
            dest.writeFloat(geofence.radius);
            dest.writeLong(geofence.expirationDuration);
            dest.writeInt(geofence.transitionTypes);
            dest.writeInt(geofence.loiteringDelay);
        }
        dest.writeParcelable(triggeringLocation, flags);
    }

    public static final Creator<GeofencingEvent> CREATOR = new Creator<GeofencingEvent>() {
        @Override
        public GeofencingEvent createFromParcel(Parcel in) {
            int errorCode = in.readInt();
            int transition = in.readInt();
            List<Geofence> geofences = new ArrayList<Geofence>();
            for (int n = in.readInt(); n > 0; n--) {
                geofences.add(new Geofence.Builder()
                        .setRequestId(in.readString())
                        .setCircularRegion(in.readDouble(), in.readDouble(), in.readFloat())
                        .setExpirationDuration(in.readLong())
                        .setTransitionTypes(in.readInt())
                        .setLoiteringDelay(in.readInt())
                        .build());
            }
            Location location = in.readParcelable(Location.class.getClassLoader());
            return new GeofencingEvent(errorCode, transition, geofences, location);
        }

        @Override
        public GeofencingEvent[] newArray(int size) {
            return new GeofencingEvent[size];
        }
    };
}
