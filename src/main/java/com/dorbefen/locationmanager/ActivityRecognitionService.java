/*
 * Receives activity recognition intents from Google Play services on a background worker thread.
 * When the most probable activity is a movement or stillness type, it republishes the whole result
 * on the default EventBus; UNKNOWN and TILTING results are dropped.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String logTag = HttpRequest.StringDecoder.decode("");

    public ActivityRecognitionService() {
        super(HttpRequest.StringDecoder.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int activityType;
        // Intents without a recognition result are ignored. extractResult is called only after
        // hasResult confirms that a result is present.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
            activityType = activityResult.getMostProbableActivity().getType();
            // Only the top-ranked activity decides whether to post. Types not listed here fall
            // through with no effect, just like the two cases that return.
            switch (activityType) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    // The full result is posted rather than just the type, so subscribers can
                    // still read the confidence and the other candidate activities.
                    EventBus.getDefault().post(activityResult);
                    break;
                case DetectedActivity.UNKNOWN:
                    return;
                case DetectedActivity.TILTING:
                    return;
            }
        }
    }

    /**
     * Maps each DetectedActivity constant to its own label string, with a fallback label for any
     * type not listed.
     */
    private String activityTypeName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.ON_BICYCLE:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.ON_FOOT:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.STILL:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.UNKNOWN:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.TILTING:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.WALKING:
                return TSLog.StringCipher.decrypt("");
            case DetectedActivity.RUNNING:
                return TSLog.StringCipher.decrypt("");
        }
        return TSLog.StringCipher.decrypt("");
    }
}
