package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String logTag = HttpRequest.StringDecoder.decode("");

    public ActivityRecognitionService() {
        super(HttpRequest.StringDecoder.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int activityType;
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
            activityType = activityResult.getMostProbableActivity().getType();
            switch (activityType) {
                case 0: // DetectedActivity.IN_VEHICLE:
                case 1: // DetectedActivity.ON_BICYCLE:
                case 2: // DetectedActivity.ON_FOOT:
                case 3: // DetectedActivity.STILL:
                case 7: // DetectedActivity.WALKING:
                case 8: // DetectedActivity.RUNNING:
                    EventBus.getDefault().post(activityResult);
                    break;
                case 4: // DetectedActivity.UNKNOWN:
                    return;
                case 5: // DetectedActivity.TILTING:
                    return;
            }
        }
    }

    private String activityTypeName(int type) {
        switch (type) {
            case 0:
                return TSLog.StringCipher.decrypt("");
            case 1:
                return TSLog.StringCipher.decrypt("");
            case 2:
                return TSLog.StringCipher.decrypt("");
            case 3:
                return TSLog.StringCipher.decrypt("");
            case 4:
                return TSLog.StringCipher.decrypt("");
            case 5:
                return TSLog.StringCipher.decrypt("");
            case 7:
                return TSLog.StringCipher.decrypt("");
            case 8:
                return TSLog.StringCipher.decrypt("");
        }
        return TSLog.StringCipher.decrypt("");
    }
}
