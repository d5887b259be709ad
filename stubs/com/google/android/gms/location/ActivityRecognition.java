// Stand-in for Google Play Services (not served here): the activity recognition service.
package com.google.android.gms.location;

public class ActivityRecognition {
    public static final Object API = new Object();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
