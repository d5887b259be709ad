package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks so that connect() in onStartCommand leads either to
 * onConnected, which begins tracking, or to onConnectionFailed, which posts the Play Services
 * error code.
 */
public class BackgroundGeolocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String logTag = HttpRequest.StringDecoder.decode("");
    public static final String DATE_FORMAT = HttpRequest.StringDecoder.decode("");

    /**
     * Set on every onStartCommand and cleared in releaseResources, so isInstanceCreated reports
     * whether a service object is currently alive.
     */
    private static BackgroundGeolocationService instance = null;

    /**
     * Reason codes passed to launchActivity and stored in the launch intent, so the relaunched app
     * can tell whether a location, a motion change or a geofence caused the relaunch.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE = 2;
    public static final int FORCE_RELOAD_GEOLOCATION = 3;

    public static final String ACTION_START = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_STOP = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_SET_CONFIG = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_GET_LOCATIONS = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_CHANGE_PACE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_ON_MOTION_CHANGE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_ON_GEOFENCE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_SYNC = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_GET_ODOMETER = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_RESET_ODOMETER = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_ADD_GEOFENCE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_ADD_GEOFENCES = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_GET_GEOFENCES = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_REMOVE_GEOFENCE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_REMOVE_GEOFENCES = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_PLAY_SOUND = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_GET_CURRENT_POSITION = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_LOCATION_ERROR = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_HTTP_RESPONSE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_CLEAR_DATABASE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_INSERT_LOCATION = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_GET_COUNT = HttpRequest.StringDecoder.decode("");
    public static final String EVENT_MOTIONCHANGE = HttpRequest.StringDecoder.decode("");
    public static final String EVENT_GEOFENCE = HttpRequest.StringDecoder.decode("");
    public static final String ACTION_BEGIN_BACKGROUND_TASK = HttpRequest.StringDecoder.decode("");

    public static final String GEOFENCE_ACTION_ENTER = HttpRequest.StringDecoder.decode("");
    public static final String GEOFENCE_ACTION_EXIT = HttpRequest.StringDecoder.decode("");
    public static final String GEOFENCE_ACTION_DWELL = HttpRequest.StringDecoder.decode("");

    /**
     * Error codes carried in the error Bundles; DENIED is set by checkLocationEnabled and TIMEOUT
     * (408) is sent by onLocationTimeout.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN = 0;
    public static final Integer LOCATION_ERROR_DENIED = 1;
    public static final Integer LOCATION_ERROR_NETWORK = 2;

    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY = 100;
    public static final Integer LOCATION_ERROR_TIMEOUT = 408;

    public static final String LOCATION_OPTIONS_IS_MOVING = HttpRequest.StringDecoder.decode("");
    public static final String LOCATION_OPTIONS_ODOMETER = HttpRequest.StringDecoder.decode("");

    /**
     * In seconds; requestSingleLocation multiplies by 1000, so 60 becomes a 60,000 ms request
     * expiration and the same delay for the timeout runnable.
     */
    public static final int DEFAULT_LOCATION_TIMEOUT = 60; // <-- 1 minute

    /**
     * Null means no current location error. checkLocationEnabled sets it to LOCATION_ERROR_DENIED
     * or clears it, any received location clears it, and the activity handler compares its value
     * before and after a check to spot availability changes.
     */
    private Integer locationError = null;
    /** Is the service running? */
    private Boolean running = false;
    /** Is device moving? */
    private Boolean isMoving = null;
    /** Google api client */
    private GoogleApiClient googleApiClient;
    /** Activity Recognition PendingIntent */
    private PendingIntent activityRecognitionIntent;
    /**
     * Non-null only while continuous updates are registered; stopLocationUpdates nulls it together
     * with locationRequest, and restartLocationUpdates refuses to run without it.
     */
    private PendingIntent locationUpdateIntent;

    /**
     * Created once in onStartCommand, then opened on each start and closed in releaseResources.
     */
    private LocationDatabase locationDatabase;
    /**
     * Makes postStartedEvent fire at most once per service object, whether triggered by tracking
     * start, the first location or a location timeout.
     */
    private Boolean startEventSent = false;
    /**
     * Set by launchActivity and cleared by startTracking; while true, processLocation stops
     * posting or relaunching and the geofence handler stops relaunching.
     */
    private Boolean activityLaunching = false;

    /**
     * True once startLocationUpdates has registered continuous updates; it stops
     * startLocationUpdates from registering twice and lets applySettings know a restart is needed.
     */
    private Boolean locationUpdatesRequested = false;

    /**
     * Set when setMotionState switches to stationary; if the single-fix request then times out,
     * onLocationTimeout falls back to the last known fused location instead of dropping the
     * transition.
     */
    private Boolean lastLocationPending = false;
    private GeofencingEvent lastGeofencingEvent = null;

    private ToneGenerator toneGenerator;
    /**
     * Gates playSound and the error sound in postErrorEventBoxed; applySettings updates it only
     * when the settings contain the key.
     */
    private Boolean soundsEnabled = false;

    /**
     * Incremented per single-location request so each PendingIntent gets its own request code
     * instead of matching and replacing an earlier pending one.
     */
    private int requestCounter = 0;

    /**
     * Created in onStartCommand with the calling thread's Looper, so the timeout and stop-timeout
     * runnables run on that thread even when posted from event handlers.
     */
    private Handler handler = null;
    private Runnable locationTimeoutRunnable = null;
    /**
     * Non-null only while a stop timeout is scheduled; cancelStopTimeout removes and clears it.
     */
    private Runnable stopTimeoutRunnable = null;

    /**
     * Elapsed-realtime milliseconds at which the stop timeout began; 0 means no stop timeout is
     * running.
     */
    long motionStopTime = 0;
    /**
     * Last known position when the stop timeout began; new fixes farther than the stationary
     * radius from it cancel the countdown.
     */
    private Location stopLocation = null;

    /**
     * Time of the last database prune; the LocationResult handler prunes again once at least a
     * whole day has passed.
     */
    private Calendar lastCleanupCalendar;

    /**
     * Deadline after which the activity handler stops the service; null means no deadline.
     */
    private Date stopAfterDate;

    // Accuracy stuff
    private Location lastStationaryLocation;
    /**
     * Most recent processed fix, used as the reference for duplicate detection and for maximumAge
     * checks in handleGetCurrentPosition.
     */
    private Location lastLocation;
    /**
     * Last fix accepted by shouldSkipLocation; updateOdometer measures distance from it.
     */
    private Location previousLocation;
    /**
     * Holds the accuracies of up to 10 recent fixes, oldest first; averageAccuracy is their mean
     * and stays null until the first fix is processed.
     */
    private ArrayList accuracyHistory = new ArrayList();
    private Float averageAccuracy;

    /**
     * The continuous-update request; null when updates are stopped. Elasticity and applySettings
     * modify it in place and then re-register it.
     */
    private LocationRequest locationRequest;
    /**
     * Most probable activity from the latest recognition result, attached to stored location JSON;
     * null until the first result arrives.
     */
    private DetectedActivity currentActivity;

    /**
     * The sync reply held back while uploads are in flight; onSyncComplete fills it in, posts it
     * and clears it.
     */
    private Bundle pendingSyncBundle;

    // Locations included in the pending sync.
    private List pendingLocations;

    /**
     * Intent of the latest onStartCommand; onConnected reads its extras again because the
     * connection completes later. Android passes null here when it restarts a sticky service.
     */
    private Intent startIntent;
    private Handler callbackHandler = null;

    SharedPreferences preferences;
    /**
     * Accumulated distance in metres from Location.distanceTo; written to preferences after every
     * change and restored by applySettings.
     */
    private float odometer = 0.0f;

    /**
     * True between an onStartCommand and releaseResources of the current service object.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Runs on every start request, so each step is guarded against repeats: the bus registration,
     * database, request queue, Handler and timeout runnable are created only once, while settings,
     * pruning, the config request and the Play Services connection are redone each time. Returns
     * early with START_NOT_STICKY when the host activity is not loaded, or when a sync-only start
     * finds nothing tracking.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        startIntent = intent;
        instance = this;

        EventBus bus = EventBus.getDefault();
        // Synchronizing on the bus keeps the isRegistered check and register together, so
        // concurrent starts cannot register this service twice.
        synchronized(bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        // Preferences must be assigned before Settings.init and applySettings, both of which read
        // from them.
        preferences = getSharedPreferences(HttpRequest.StringDecoder.decode(""), MODE_PRIVATE);

        // Initialize our Settings configuration.
        Settings.init(preferences);

        TSLog.logWrapped(HttpRequest.StringDecoder.decode(""));
        applySettings();
        TSLog.logStart();
        
        // If the plugin has already been unloaded, kill this service.
        if (!Settings.activityIsLoaded(getPackageName())) {
            // Returning START_NOT_STICKY after stopSelf keeps Android from restarting the service
            // on its own.
            stopServiceWithToast();
            return Service.START_NOT_STICKY;
        }
        // In debug mode, show a toast when Settings report a warning.
        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence warning = HttpRequest.StringDecoder.decode("");
            Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
            TSLog.logWarning(warning.toString());
        }

        // Create a database for holding locations pending sync to server.
        if (locationDatabase == null) {
            locationDatabase = new SqliteLocationStore(getApplicationContext());
        }
        // Opened on every start, including restarts of an existing service object.
        locationDatabase.open();

        // Remove old records.
        locationDatabase.prune(getMaxDaysToPersist());
        // Prune runs once here and then at most daily from the LocationResult handler, which
        // compares against this time.
        lastCleanupCalendar = Calendar.getInstance();

        // Setup Volley RequestQueue
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new ContextHttpStack(this));
        }
        // With a non-empty URL configured, one request goes out per start; its outcome is handled
        // by the Config listeners given this service.
        if (getUrl() != null) {
            sendRequest();
        }

        // Create Handler for various features (locationTimeout, delayed-start etc).
        if (handler == null) {
            handler = new Handler();
        }

        // Build a location timeout runnable;
        if (locationTimeoutRunnable == null) {
            locationTimeoutRunnable = createTimeoutRunnable();
        }

        // When the start intent carries one particular extra with one particular value, a sync
        // runs immediately; if tracking is off, the service returns without a foreground
        // notification or Play Services connection.
        if ((startIntent != null) && startIntent.hasExtra(HttpRequest.StringDecoder.decode(""))) {
            if (startIntent.getStringExtra(HttpRequest.StringDecoder.decode("")).equalsIgnoreCase(HttpRequest.StringDecoder.decode(""))) {
                handleSyncRequest();
                if (!running) {
                    // Nothing is tracking:  we're done.
                    return Service.START_NOT_STICKY;
                }
            }
        }

        // Run as a foreground service if configured.
        if (Settings.getForegroundService()) {
            // The startId is reused as the notification id.
            startForegroundNotification(startId);
        }

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode)
        {
            TSLog.logInfo(HttpRequest.StringDecoder.decode(""));

            // Disconnecting the old client stops a repeated start from leaving two clients
            // connected with this service as their callback.
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Connection completes asynchronously; tracking does not start until onConnected.
            googleApiClient.connect();
        } else {
            // Availability is queried again with the application context to obtain the code that
            // is logged and posted as an error event.
            int useErrorCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
            TSLog.logError(HttpRequest.StringDecoder.decode("") + useErrorCode);
            postErrorEvent(useErrorCode);
        }

        // With stopOnTerminate the service is not restarted after being killed; otherwise Android
        // restarts it with a null intent.
        return Settings.getStopOnTerminate() ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Built once and reused: requestSingleLocation posts this same instance and the LocationResult
     * handler removes it.
     */
    private Runnable createTimeoutRunnable() {
        // Build a location timeout runnable;
        return new LocationTimeoutRunnable(this);
    }

    // Post the started event once.
    private void postStartedEvent() {
        // The guard flag is set before posting, so reentrant calls during the post cannot send a
        // second started event.
        if (startEventSent) { return; }
        startEventSent = true;

        Bundle bundle = new Bundle();
        bundle.putBoolean(TSLog.StringCipher.decrypt(""), true);
        bundle.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        bundle.putBoolean(TSLog.StringCipher.decrypt(""), true);
        EventBus.getDefault().post(bundle);
    }

    /**
     * Builds an ongoing notification whose tap opens the app's launch activity. The title defaults
     * to the application label, the colour is applied only on Lollipop or later and only when
     * configured, and the flags stop the user from clearing it while the service runs in the
     * foreground.
     */
    @android.annotation.TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification(int startId) {
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(Settings.values.getString(HttpRequest.StringDecoder.decode(""), context.getString(ai.labelRes)));
        builder.setContentText(Settings.values.getString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("")));
        builder.setSmallIcon(ai.icon);
        if ((Settings.values.containsKey(HttpRequest.StringDecoder.decode(""))) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            builder.setColor(Color.parseColor(Settings.values.getString(HttpRequest.StringDecoder.decode(""))));
        }
        builder.setContentIntent(contentIntent);

        Notification notification = buildNotification(builder);
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(startId, notification);
    }


    /**
     * Uses build() on Jelly Bean and later and the older getNotification() below it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

    /**
     * Shows a toast, logs the package name, and stops the service; onStartCommand calls this when
     * the host activity is not loaded.
     */
    private void stopServiceWithToast() {
        Toast.makeText(getApplicationContext(), HttpRequest.StringDecoder.decode(""), Toast.LENGTH_LONG).show();
        TSLog.logWrapped(HttpRequest.StringDecoder.decode(""));
        TSLog.logValue(getPackageName());
        TSLog.logValue(HttpRequest.StringDecoder.decode(""));
        stopSelf();
    }

    /** check that service has one of GPS or NETWORK location provider enabled */
    private Boolean checkLocationEnabled() {
        // Fails only when both checked providers are disabled; one enabled provider is enough.
        // Besides returning the result it sets or clears locationError, which the activity handler
        // relies on.
        LocationManager locationManager = (LocationManager) getSystemService(TSLog.StringCipher.decrypt(""));
        if (!locationManager.isProviderEnabled(TSLog.StringCipher.decrypt("")) && !locationManager.isProviderEnabled(TSLog.StringCipher.decrypt(""))) {
            locationError = LOCATION_ERROR_DENIED;
            TSLog.logWarning(TSLog.StringCipher.decrypt(""));
            return false;
        }

        locationError = null;
        return true;
    }

    /**
     * Carries Google Play Services error codes from onStartCommand and onConnectionFailed;
     * location errors go through postErrorEventBoxed instead, which also plays a sound.
     */
    void postErrorEvent(int errorCode) {
        Bundle extras = new Bundle();
        extras.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        extras.putInt(TSLog.StringCipher.decrypt(""), errorCode);
        EventBus.getDefault().post(extras);
    }

    /** Applies dynamic Settings to running plugin. */
    @SuppressWarnings("MissingPermission")
    final void applySettings() {
        // Reloads Settings and copies values into fields: the persisted odometer, the running
        // flag, soundsEnabled and the stop-after deadline. Called from onStartCommand and
        // handleSetConfig.
        Settings.load();

        Bundle extras = Settings.values;

        if (preferences.contains(TSLog.StringCipher.decrypt(""))) {
            odometer = preferences.getFloat(TSLog.StringCipher.decrypt(""), 0);
        }

        // Running comes from persisted settings, so a restarted service resumes tracking if it was
        // tracking before.
        running = Settings.values.getBoolean(TSLog.StringCipher.decrypt(""), false);

        if (extras.containsKey(TSLog.StringCipher.decrypt(""))) {
            soundsEnabled = extras.getBoolean(TSLog.StringCipher.decrypt(""), soundsEnabled);
        }
        // Configure stopAfterDate
        if (extras.containsKey(TSLog.StringCipher.decrypt(""))) {
            int stopAfterMinutes = extras.getInt(TSLog.StringCipher.decrypt(""), 0);

            // A stop-after value of 0 or less leaves any previous deadline in place. For example,
            // 30 minutes gives a deadline of now plus 1,800,000 ms.
            if (stopAfterMinutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterMinutes * 60 * 1000));
            }
        }

        // Only an active continuous request is updated and re-registered; when none is active,
        // startLocationUpdates reads the same settings afresh the next time it builds one.
        if ((locationRequest != null) && (locationUpdatesRequested)) {
            locationRequest.setPriority(toLocationPriority(Settings.getDesiredAccuracy()));
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
            locationRequest.setMaxWaitTime(Settings.getDeferTime());
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
            // Changing any of these attributes requries we restart locationUpdates (but only if already requested)
            restartLocationUpdates();
        }
        Settings.print();
    }

    /**
     * Treats the unknown (null) motion state as stationary.
     */
    private boolean isMoving() {
        return (isMoving != null) ? isMoving : false;
    }

    /**
     * An empty configured string counts as no URL; callers use null to mean no server, for example
     * handleSyncRequest returning records locally.
     */
    @Nullable
    private String getUrl() {
        if (Settings.values.containsKey(HttpRequest.StringDecoder.decode(""))) {
            String url = Settings.values.getString(HttpRequest.StringDecoder.decode(""));
            return (url.length() > 0) ? url : null;
        }
        return null;
    }

    /**
     * Defaults to POST; three recognized names map to POST, PUT and OPTIONS, and any other name
     * logs a warning and keeps POST.
     */
    private int getHttpMethod() {
        int method = Request.Method.POST;
        if (Settings.values.containsKey(HttpRequest.StringDecoder.decode(""))) {
            String methodName = Settings.values.getString(HttpRequest.StringDecoder.decode(""));
            if (methodName != null) {
                if (methodName.equalsIgnoreCase(HttpRequest.StringDecoder.decode(""))) {
                    method = Request.Method.POST;
                } else if (methodName.equalsIgnoreCase(HttpRequest.StringDecoder.decode(""))) {
                    method = Request.Method.PUT;
                } else if (methodName.equalsIgnoreCase(HttpRequest.StringDecoder.decode(""))) {
                    method = Request.Method.OPTIONS;
                } else {
                    TSLog.logWarning(HttpRequest.StringDecoder.decode("") + methodName);
                }
            }
        }
        return method;
    }

    /**
     * Parses the configured list, or a built-in default when none is configured, into
     * DetectedActivity codes; the activity handler treats membership in this list as moving.
     */
    private ArrayList getActivityTypes() {
        if (Settings.values.containsKey(TSLog.StringCipher.decrypt(""))) {
            return parseActivityTypes(Settings.values.getString(TSLog.StringCipher.decrypt("")));
        }
        return parseActivityTypes(TSLog.StringCipher.decrypt(""));
    }

    // Max days to persist a location in plugin's local SQLite datbase when location-sync fails.
    // Defaults to 1 day.  Store a maximum of 1 day's worth of data.
    private int getMaxDaysToPersist() {
        // A value of 0 makes persistLocation store nothing.
        return Settings.values.getInt(TSLog.StringCipher.decrypt(""), 1);
    }

    /**
     * Parses the configured string on every call, so each caller gets a new object; this matters
     * because the request builders add the location payload to it. Malformed JSON is logged and
     * replaced with an empty object.
     */
    private JSONObject getHttpParams() {
        try {
            return (Settings.values.containsKey(TSLog.StringCipher.decrypt(""))) ?
                    new JSONObject(Settings.values.getString(TSLog.StringCipher.decrypt("")))
                    : new JSONObject();
        } catch (JSONException e) {
            TSLog.logError(TSLog.StringCipher.decrypt(""));
            return new JSONObject();
        }
    }

    /**
     * Like getHttpParams, a new object per call and an empty one when the configured string is
     * malformed.
     */
    private JSONObject getHeaders() {
        try {
            return (Settings.values.containsKey(TSLog.StringCipher.decrypt(""))) ?
                    new JSONObject(Settings.values.getString(TSLog.StringCipher.decrypt("")))
                    : new JSONObject();
        } catch (JSONException e) {
            TSLog.logError(TSLog.StringCipher.decrypt(""));
            return new JSONObject();
        }
    }

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the Play Services error code so the client learns the connection failed; tracking
     * never starts.
     */
    public void onConnectionFailed(ConnectionResult result) {
        TSLog.logError(HttpRequest.StringDecoder.decode(""));
        postErrorEvent(result.getErrorCode());
    }

    /**
     * Creates the activity-recognition PendingIntent, then either serves a one-off position
     * request from the start intent or starts tracking. Returns early when Settings are invalid,
     * so no intent is created.
     */
    @SuppressWarnings("MissingPermission")
    public void onConnected(Bundle arg0) {
        TSLog.logInfo(HttpRequest.StringDecoder.decode(""));

        if (!Settings.isValid()) { return; }

        // Create the PendingIntent used for activity recognition updates
        Intent intent = new Intent(this, ActivityRecognitionService.class);
        // FLAG_CANCEL_CURRENT replaces any intent from an earlier connection, so recognition
        // results go only to the latest one.
        activityRecognitionIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if ((startIntent != null) && startIntent.hasExtra(HttpRequest.StringDecoder.decode(""))) {
            TSLog.logDebug(HttpRequest.StringDecoder.decode("") + startIntent.getExtras());

            // A one-off position request: providers are checked first, and a failure posts DENIED
            // and stops the service when nothing is tracking.
            if (startIntent.getStringExtra(HttpRequest.StringDecoder.decode("")).equalsIgnoreCase(HttpRequest.StringDecoder.decode(""))) {
                Bundle data = new Bundle();
                // Copies one optional string extra from the start intent into the Bundle given to
                // handleGetCurrentPosition.
                if (startIntent.hasExtra(HttpRequest.StringDecoder.decode(""))) {
                    data.putString(HttpRequest.StringDecoder.decode(""), startIntent.getStringExtra(HttpRequest.StringDecoder.decode("")));
                }
                if (checkLocationEnabled()) {
                    handleGetCurrentPosition(data);
                } else {
                    postErrorEventBoxed(LOCATION_ERROR_DENIED);
                    if (!running) {
                        stopSelf();
                    }
                }
                // Without tracking, only the one-off request runs and startTracking is skipped.
                if (!running) { return; }
            }
        }
        // startTracking sets running to true, so reaching here switches tracking on.
        startTracking();
    }

    /** Start activity recognition */
    private void startTracking() {
        // Running is set before the connection check so that setMotionState, which ignores calls
        // while not running, works later in this method.
        TSLog.logPlain(HttpRequest.StringDecoder.decode(""));
        running = true;
        activityLaunching =false;

        // With no connected client, the method returns with running already true but with no
        // activity updates, geofences or started event.
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            TSLog.logError(HttpRequest.StringDecoder.decode(""));
            return;
        }
        requestActivityUpdates();
        // Geofences are initialized only after a connected client exists, since TSGeofence
        // receives that client.
        TSGeofence.initialize(this, googleApiClient);

        // Both branches apply the persisted motion state. In the background the field is assigned
        // first, so setMotionState sees no change and only requests a single fix; in the
        // foreground a differing or null field counts as a change and triggers the full
        // transition.
        if (isAppInForeground()) {
            setMotionState(Settings.getIsMoving());
        } else {
            // App not in foreground: adopt the persisted motion state first.
            isMoving = Settings.getIsMoving();
            setMotionState(isMoving);
        }

        // Inform client that we're registered with Google Play Services.
        postStartedEvent();
    }

    /**
     * Answers a sync command in one of five ways: an in-progress reply if uploads are pending; all
     * stored records handed back and deleted when no URL is configured; a message when offline; an
     * immediate reply when there is nothing to upload; or a reply held in pendingSyncBundle until
     * onSyncComplete.
     */
    private void handleSyncRequest() {
        // A held reply or outstanding requests mean an earlier sync is still running, so a
        // separate reply is posted and nothing new is sent.
        if ((pendingSyncBundle != null) || (pendingRequestCount > 0)) {
            // Sync is still pending
            Bundle extras = new Bundle();
            extras.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            extras.putBoolean(HttpRequest.StringDecoder.decode(""), true);
            extras.putBoolean(HttpRequest.StringDecoder.decode(""), false);
            extras.putString(HttpRequest.StringDecoder.decode(""),HttpRequest.StringDecoder.decode(""));
            EventBus.getDefault().post(extras);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        extras.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        extras.putBoolean(HttpRequest.StringDecoder.decode(""), false);
        extras.putString(HttpRequest.StringDecoder.decode(""),"");

        if (getUrl() == null) {
            // The records are deleted from the database before the reply is built, but the
            // in-memory list still holds them for the JSON.
            List locations = locationDatabase.all();
            locationDatabase.destroy(locations);
            JSONArray jsonLocations = new JSONArray();
            if (!locations.isEmpty()) {
                for (Iterator<LocationRecord> iterator = locations.iterator(); iterator.hasNext(); ) {
                    LocationRecord record = iterator.next();
                    jsonLocations.put(record.json);
                }
            }
            extras.putString(HttpRequest.StringDecoder.decode(""), jsonLocations.toString());
            extras.putBoolean(HttpRequest.StringDecoder.decode(""), true);
            EventBus.getDefault().post(extras);
            if (!running) {
                stopSelf();
            }
            return;
        } else if (!isNetworkConnected()) {
            // The offline reply is posted without touching the database or stopping the service.
            extras.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            EventBus.getDefault().post(extras);
            return;
        }

        JSONArray jsonLocations = new JSONArray();
        extras.putString(HttpRequest.StringDecoder.decode(""), jsonLocations.toString());

        // syncPendingLocations returns null while requests are in flight and an empty list when
        // the database is empty; both lead to an immediate reply.
        pendingLocations = syncPendingLocations();
        if ((pendingLocations == null) || pendingLocations.isEmpty()) {
            extras.putBoolean(HttpRequest.StringDecoder.decode(""), true);
            EventBus.getDefault().post(extras);
            if (!running) {
                // Nothing is tracking:  we're done.
                stopSelf();
            }
            return;
        }

        // The reply waits until onSyncComplete adds the success flag and, on success, the synced
        // records from pendingLocations.
        pendingSyncBundle = extras;
    }

    /**
     * Reloads settings, then requests activity updates again so a new detection interval takes
     * effect. startLocationUpdates returns early when updates are already requested, in which case
     * applySettings has already re-registered them.
     */
    private void handleSetConfig(Bundle extras) {
        TSLog.logWrapped(TSLog.StringCipher.decrypt(""));

        applySettings();

        TSLog.logStart();

        // Re-request activity-recognition updates with the new settings.
        requestActivityUpdates();

        // If we're already in the moving state, we'll start location-updates
        if (Settings.getIsMoving()) {
            startLocationUpdates();
        }
    }

    /**
     * Reads the geofence fields from the command; each trigger flag defaults to false, and the
     * dwell time is read only when the dwell flag's key is present.
     */
    private void handleAddGeofence(Bundle extras) {
        String identifier = extras.getString(HttpRequest.StringDecoder.decode(""));
        float radius = extras.getFloat(HttpRequest.StringDecoder.decode(""));
        double lat = extras.getDouble(HttpRequest.StringDecoder.decode(""));
        double lng = extras.getDouble(HttpRequest.StringDecoder.decode(""));
        boolean onEnter   = false;
        boolean onExit    = false;
        boolean onDwell   = false;
        int dwellTime     = 0;

        if (extras.containsKey(HttpRequest.StringDecoder.decode(""))) {
            onEnter = extras.getBoolean(HttpRequest.StringDecoder.decode(""));
        }
        if (extras.containsKey(HttpRequest.StringDecoder.decode(""))) {
            onExit = extras.getBoolean(HttpRequest.StringDecoder.decode(""));
        }
        if (extras.containsKey(HttpRequest.StringDecoder.decode(""))) {
            onDwell = extras.getBoolean(HttpRequest.StringDecoder.decode(""));
            if (extras.containsKey(HttpRequest.StringDecoder.decode(""))) {
                dwellTime = extras.getInt(HttpRequest.StringDecoder.decode(""));
            }
        }

        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        event.putString(HttpRequest.StringDecoder.decode(""), identifier);
        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putBoolean(HttpRequest.StringDecoder.decode(""), false);
        // The reply's success value is changed only if createAndSave returns normally; an
        // IllegalArgumentException is logged and its message is added to the reply instead.
        try {
            TSGeofence.createAndSave(identifier, radius, lat, lng, onEnter, onExit, onDwell, dwellTime);
            event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        } catch (IllegalArgumentException e) {
            TSLog.logError(HttpRequest.StringDecoder.decode(""));
            e.printStackTrace();
            event.putString(HttpRequest.StringDecoder.decode(""), e.getMessage());
        }

        EventBus.getDefault().post(event);
    }

    /**
     * Parses a JSON array of geofences and adds them all, reporting addAllFromJson's result. The
     * reply is posted even when parsing fails, carrying only its initial values.
     */
    private void handleGeofenceExists(Bundle extras) {
        Bundle event = new Bundle();
        event.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        event.putBoolean(TSLog.StringCipher.decrypt(""), true);
        event.putBoolean(TSLog.StringCipher.decrypt(""), false);

        try {
            JSONArray geofences = new JSONArray(extras.getString(TSLog.StringCipher.decrypt("")));
            boolean success = TSGeofence.addAllFromJson(geofences);
            event.putBoolean(TSLog.StringCipher.decrypt(""), success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Returns the geofence JSON array stored in preferences as a string, echoing one string from
     * the request; a missing or malformed stored value yields an empty array.
     */
    private void handleGetPersistedJson(Bundle extras) {
        Bundle event = new Bundle();

        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putString(HttpRequest.StringDecoder.decode(""), extras.getString(HttpRequest.StringDecoder.decode("")));

        JSONArray geofences = new JSONArray();
        if (preferences.contains(HttpRequest.StringDecoder.decode(""))) {
            try {
                geofences = new JSONArray(preferences.getString(HttpRequest.StringDecoder.decode(""),HttpRequest.StringDecoder.decode("")));
            } catch (JSONException e) {
                TSLog.logError(HttpRequest.StringDecoder.decode(""));
                e.printStackTrace();
            }
        }
        event.putString(HttpRequest.StringDecoder.decode(""), geofences.toString());
        EventBus.getDefault().post(event);
    }

    /**
     * Rejects the pace change with DENIED, posting both the error event and the reply, when
     * location providers are off. Otherwise it applies the requested state, which defaults to
     * false when the key is absent, and echoes it back.
     */
    private void handleChangePace(Bundle extras) {
        Bundle event = new Bundle();
        event.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        event.putBoolean(TSLog.StringCipher.decrypt(""), true);

        if (!checkLocationEnabled()) {
            event.putBoolean(TSLog.StringCipher.decrypt(""), false);
            event.putInt(TSLog.StringCipher.decrypt(""), LOCATION_ERROR_DENIED);
            postErrorEventBoxed(LOCATION_ERROR_DENIED);
            EventBus.getDefault().post(event);
            return;
        }

        Boolean isMoving = extras.getBoolean(TSLog.StringCipher.decrypt(""));
        setMotionState(isMoving);

        event.putBoolean(TSLog.StringCipher.decrypt(""), true);
        event.putBoolean(TSLog.StringCipher.decrypt(""), isMoving);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts the database's check() result together with one string echoed from the request.
     */
    private void handleDatabaseCheck(Bundle extras){
        boolean isBroken = locationDatabase.check();
        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decode(""), extras.getString(HttpRequest.StringDecoder.decode("")));
        event.putBoolean(HttpRequest.StringDecoder.decode(""), isBroken);
        EventBus.getDefault().post(event);
    }

    /**
     * Stores externally supplied location JSON under the same record limit as tracked locations,
     * then starts a sync when auto-sync is on, a URL is set and the network is up. Malformed JSON
     * leaves the result unset and adds the parser's message.
     */
    private void handleInsertLocation(Bundle extras) {
        Bundle event = new Bundle();
        event.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        event.putBoolean(TSLog.StringCipher.decrypt(""), true);
        event.putBoolean(TSLog.StringCipher.decrypt(""), false);
        try {
            JSONObject locationData = new JSONObject(extras.getString(TSLog.StringCipher.decrypt("")));
            event.putString(TSLog.StringCipher.decrypt(""), locationData.getString(TSLog.StringCipher.decrypt("")));

            boolean result = locationDatabase.persist(locationData, Settings.getMaxRecordsToPersist());
            event.putBoolean(TSLog.StringCipher.decrypt(""), result);

            String url = getUrl();
            if (result && Settings.getAutoSync() && (url != null) && isNetworkConnected()) {
                syncPendingLocations();
            }
            event.putBoolean(TSLog.StringCipher.decrypt(""), result);
        } catch (JSONException e) {
            TSLog.logError(TSLog.StringCipher.decrypt(""));
            e.printStackTrace();
            event.putString(TSLog.StringCipher.decrypt(""), e.getMessage());
        }
        EventBus.getDefault().post(event);
    }

    /**
     * The persisted motion state is reset to stationary, so a later start begins stationary;
     * stopSelf leads to onDestroy, which releases everything else.
     */
    private void handleStop(Bundle extras) {
        TSLog.logInfo(HttpRequest.StringDecoder.decode(""));

        Settings.setIsMoving(false);

        TSGeofence.unregisterAll();
        stopSelf();
    }

    /**
     * A negative count from the database is treated as failure, leaving the reply without a count.
     */
    private void handleGetCount(Bundle extras) {
        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putBoolean(HttpRequest.StringDecoder.decode(""), false);

        int count = locationDatabase.count();
        if (count >= 0) {
            event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
            event.putInt(HttpRequest.StringDecoder.decode(""), count);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Returns every stored record as a JSON array without deleting it, unlike the no-URL path of
     * handleSyncRequest.
     */
    private void handleGetLocations() {
        Bundle event = new Bundle();
        event.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        event.putBoolean(TSLog.StringCipher.decrypt(""), true);

        List locations = locationDatabase.all();
        JSONArray jsonLocations = new JSONArray();
        for(LocationRecord location : (List<LocationRecord>) locations) {
            jsonLocations.put(location.json);
        }

        event.putString(TSLog.StringCipher.decrypt(""), jsonLocations.toString());
        EventBus.getDefault().post(event);
    }

    private void handleGetOdometer() {
        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putFloat(HttpRequest.StringDecoder.decode(""), odometer);
        EventBus.getDefault().post(event);
    }

    /**
     * Location errors play a sound when enabled, then the code is posted; the Integer parameter
     * lets the boxed constants pass through directly.
     */
    private void postErrorEventBoxed(Integer errorCode) {
        if (soundsEnabled) {
            playSound(HttpRequest.StringDecoder.decode(""));
        }

        Bundle event = new Bundle();
        event.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putBoolean(HttpRequest.StringDecoder.decode(""), false);
        event.putInt(HttpRequest.StringDecoder.decode(""), errorCode);
        EventBus.getDefault().post(event);
    }

    /**
     * Answers immediately from lastLocation when it is young enough; otherwise requests a fresh
     * single fix. The timeout starts at the configured value in seconds and can be overridden by
     * the options.
     */
    private void handleGetCurrentPosition(Bundle extras) {
        if (!checkLocationEnabled()) {
            postErrorEventBoxed(LOCATION_ERROR_DENIED);
            return;
        }
        int timeout                   = Settings.getLocationTimeout();
        // Stays 0 unless the options carry a maximum age and a previous fix exists.
        long maximumAge               = 0;
        JSONObject locationOptions    = new JSONObject();

        try {
            locationOptions.put(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            JSONObject options = new JSONObject();

            // Without the options key, an empty options object is used, so only the configured
            // timeout applies.
            if (extras.containsKey(HttpRequest.StringDecoder.decode(""))) {
                options = new JSONObject(extras.getString(HttpRequest.StringDecoder.decode("")));
            }

            if (options != null) {
                locationOptions.put(HttpRequest.StringDecoder.decode(""), extras.getString(HttpRequest.StringDecoder.decode("")));

                if (options.has(HttpRequest.StringDecoder.decode(""))) {
                    timeout = options.getInt(HttpRequest.StringDecoder.decode(""));
                }
                // The maximum age is in milliseconds. With 5,000 and a fix 3,000 ms old, 5,000 −
                // 3,000 ≥ 0, so the old fix is processed and no request is made; with a fix 8,000
                // ms old a new request goes out.
                boolean hasMaximumAge = options.has(HttpRequest.StringDecoder.decode(""));
                // We have an existing position.
                if ((hasMaximumAge) && (lastLocation != null)) {
                    maximumAge = options.getLong(HttpRequest.StringDecoder.decode(""));
                    long currentTimestamp = System.currentTimeMillis();
                    long locAge = currentTimestamp - lastLocation.getTime();
                    // When using maximumAge, if locAge is within maximumAge, fire success immediately and don't schedeule
                    // regular getCurrentPosition logic.
                    if (maximumAge - locAge >= 0) {
                        processLocation(lastLocation);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after a JSONException too, so malformed options still produce a request with the
        // timeout resolved so far.
        requestSingleLocation(timeout, locationOptions);
    }

    private void handleResetOdometer() {
        resetOdometer();

        Bundle event = new Bundle();
        event.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        event.putBoolean(TSLog.StringCipher.decrypt(""), true);
        event.putBoolean(TSLog.StringCipher.decrypt(""), true);

        EventBus.getDefault().post(event);
    }

    /**
     * Plays for 1000 ms whether or not sounds are enabled, unlike playSound.
     */
    private void playTone(int tone) {
        getToneGenerator().startTone(tone, 1000);
    }

    /**
     * Accepts any fix with accuracy of 20 m or better. While moving, it rejects a fix whose
     * accuracy is more than ten times the running average and that has no positive speed; while
     * stationary it accepts everything. For example, with an average of 8 m, a 120 m fix at speed
     * 0 exceeds 80 and is skipped while moving.
     */
    private boolean shouldSkipLocation(Location location) {
        if (lastLocation == null) {
            // This is our first location, but we don't have any prior location to compare with.  Accept.
            return false;
        }
        boolean hasAccuracy = location.getAccuracy() <= 20;
        boolean isInaccurate = (averageAccuracy != null && (location.getAccuracy() > (averageAccuracy * 10)));
        boolean hasVelocity = location.hasSpeed() && (location.getSpeed() > 0);
        if (hasAccuracy) {
            return false;
        } else if (isMoving()) {
            if (isInaccurate && !hasVelocity) {
                playSound(HttpRequest.StringDecoder.decode(""));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Maintains a record of average accuracy and updates the odometer.
     * @param location
     */
    private void updateAverageAccuracy(Location location) {
        // lastLocation is updated even for skipped fixes; skipping affects only the odometer and
        // previousLocation.
        lastLocation = location;
        boolean shouldSkip = shouldSkipLocation(location);
        if (!shouldSkip) {
            updateOdometer(location);
            previousLocation = location;
        }
        // Skipped fixes still enter the accuracy history.
        accuracyHistory.add(location.getAccuracy());
        if (accuracyHistory.size() > 10){
            accuracyHistory.remove(0);
        }
        float sum = 0;
        for (Float n : (ArrayList<Float>)accuracyHistory) {
            sum += n;
        }
        // Simple mean of the window: accuracies 10, 20 and 30 give 20.
        averageAccuracy = sum / accuracyHistory.size();
    }

    /**
     * Sends the one configuration request from onStartCommand; a JSONException while building it
     * is printed and no request is queued.
     */
    private void sendRequest() {
        try {
            String url = Settings.values.getString(HttpRequest.StringDecoder.decode(""));
            HttpRequest request = new HttpRequest(
                    getHttpMethod(),
                    url,
                    getHttpParams(),
                    getHeaders(),
                    new ConfigResponseListener(this),
                    new ConfigErrorListener(this)
            );
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles command Bundles. Because this service also posts Bundles on the same bus, a Bundle
     * counts as a command only when it lacks one particular key; all Bundles are ignored while
     * Settings are invalid.
     */
    @Subscribe
    public void onEventBackgroundThread(Bundle extras) {
        boolean isCommand = !extras.containsKey(TSLog.StringCipher.decrypt(""));

        if (!isCommand || !Settings.isValid()) { return; }

        TSLog.logRaw(extras.toString());

        String event = extras.getString(TSLog.StringCipher.decrypt(""));

        // Two separate if-chains: the first handles configuration and tracking start, the second
        // dispatches everything else, and the event string is compared against both.
        if(TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleSetConfig(extras);
        } else if(TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            startTracking();
        }

        if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleGetLocations();
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleChangePace(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleSyncRequest();
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleGetOdometer();
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleResetOdometer();
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleAddGeofence(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleGeofenceExists(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            removeGeofence(extras.getString(TSLog.StringCipher.decrypt("")));
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            removeAllGeofences();
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleGetPersistedJson(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            playTone(extras.getInt(TSLog.StringCipher.decrypt("")));
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleGetCurrentPosition(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleDatabaseCheck(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleInsertLocation(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleGetCount(extras);
        } else if (TSLog.StringCipher.decrypt("").equalsIgnoreCase(event)) {
            handleStop(extras);
        }
    }

    /**
     * Turns each activity-recognition result into motion-state decisions: it tracks provider
     * availability, enforces the stop-after deadline and stop-on-terminate, runs the stop timeout
     * for moving-to-stationary transitions, and otherwise switches state only for a transition at
     * or above the confidence threshold.
     */
    @Subscribe
    public void onEventBackgroundThread(ActivityRecognitionResult result) {
        if (!Settings.isValid()) {
            return;
        }

        currentActivity         = result.getMostProbableActivity();
        String activityName     = getActivityName(currentActivity.getType());
        int confidence          = currentActivity.getConfidence();

        TSLog.logPlain(HttpRequest.StringDecoder.decode("") + activityName + HttpRequest.StringDecoder.decode("") + confidence + HttpRequest.StringDecoder.decode(""));

        // Comparing the error before and after checkLocationEnabled detects a change: a recovery
        // re-applies the current motion state, a new failure posts the error, and an unchanged
        // state does nothing.
        Boolean hadError = (locationError != null);
        Boolean locationEnabled = checkLocationEnabled();
        if (hadError && locationEnabled) {
            // Location services came back: re-apply the motion state.
            TSLog.logWarning(HttpRequest.StringDecoder.decode("") + locationError);
            setMotionState(isMoving.booleanValue());
        } else if (!hadError && !locationEnabled) {
            // Location services just became unavailable: report the error.
            TSLog.logWarning(HttpRequest.StringDecoder.decode(""));
            postErrorEventBoxed(locationError);
        }

        // Compares the result's own timestamp with the deadline, which is cleared before stopping
        // so it fires once.
        if ((stopAfterDate != null) && new Date(result.getTime()).after(stopAfterDate)) {
            TSLog.logInfo(HttpRequest.StringDecoder.decode(""));
            stopAfterDate = null;
            stopSelf();
            return;
        }

        // With stopOnTerminate, the service stops once isAppInForeground finds no task of this
        // app.
        if (!isAppInForeground() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        boolean wasMoving = (isMoving != null) ? isMoving : false;
        // Moving means the most probable activity is in the configured moving list; confidence is
        // checked later.
        boolean activityIsMoving = getActivityTypes().contains(currentActivity.getType());
        boolean stationaryToMoving = !wasMoving && activityIsMoving;
        boolean movingToStationary = wasMoving && !activityIsMoving;
        boolean predicate = false;

        long stopTimeout = Settings.getStopTimeout();

        // The first moving-to-stationary result with a positive stop timeout starts a countdown
        // instead of changing state. For example, 5 minutes schedules the task 300,000 ms later,
        // and the device stays in the moving state meanwhile.
        if (movingToStationary && (stopTimeout > 0) && (motionStopTime == 0)) {
            TSLog.logPlain(HttpRequest.StringDecoder.decode("") + stopTimeout + HttpRequest.StringDecoder.decode(""));
            // Clears any earlier countdown and its stop location before a new one begins.
            cancelStopTimeout();
            // Elapsed realtime, matching the result's clock, so later results can measure the
            // wait.
            motionStopTime = result.getElapsedRealtimeMillis();
            playSound(HttpRequest.StringDecoder.decode(""));

            // grab current location as latest stop event's location.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastLocation != null) {
                stopLocation = lastLocation;
            }

            // The DelayedRestartTask receives this service and runs on the Handler after the stop
            // timeout.
            stopTimeoutRunnable = new DelayedRestartTask(this);
            handler.postDelayed(stopTimeoutRunnable, stopTimeout * 60L * 1000);
            playSound(HttpRequest.StringDecoder.decode(""));
            return;
        } else if (!activityIsMoving && (motionStopTime > 0)) {
            // Still waiting for stopttimeout.
            long elapsedTime = result.getElapsedRealtimeMillis() - motionStopTime;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
            TSLog.logDebug(HttpRequest.StringDecoder.decode("") + stopTimeout + HttpRequest.StringDecoder.decode("") + elapsedMinutes);
            return;
        }
        // Reached when motion is detected again or when no countdown applies; any running
        // countdown is cancelled.
        cancelStopTimeout();

        // Determine whether to change motion-state
        int minimumActivityRecognitionConfidence = Settings.values.getInt(HttpRequest.StringDecoder.decode(""),80);

        // Only a real transition at or above the threshold changes state: a moving-to-stationary
        // result with 75% confidence is ignored under the default 80. With a stop timeout of 0,
        // the transition reaches this check directly and switches at once.
        if ((predicate || stationaryToMoving || movingToStationary)
                && (confidence >= minimumActivityRecognitionConfidence)) {
            setMotionState(activityIsMoving);
        }
    }

    /**
     * Handles each delivered LocationResult: it cancels the pending timeout, drops exact repeats
     * of regular fixes, and routes by the location's type string into a motion-change,
     * passive-provider or regular path, then prunes the database at most once a day.
     */
    @Subscribe
    public void onEventBackgroundThread(LocationResult locationResult) {
        if (!Settings.isValid()) {
            return;
        }

        TSLog.logWrapped(TSLog.StringCipher.decrypt(""));

        // Fire the started event if it hasn't been sent yet.
        if (!startEventSent) { postStartedEvent(); }

        // We've received a location.  Stop any pending location timeout.
        handler.removeCallbacks(locationTimeoutRunnable);
        // A fix proves location works, so any recorded error is cleared.
        locationError = null;

        if (lastLocationPending) {
            lastLocationPending = false;
        }

        Location location = locationResult.getLastLocation();

        // The type string in the location's extras chooses the path below.
        String locationType                = location.getExtras().getString(TSLog.StringCipher.decrypt(""));
        boolean isMotionChange             = locationType.equalsIgnoreCase(TSLog.StringCipher.decrypt(""));
        boolean isPassiveLocationProvider  = locationType.equalsIgnoreCase(TSLog.StringCipher.decrypt(""));
        // Exact coordinate equality with the previous fix; any difference counts as new.
        boolean isSameLocation             = (lastLocation != null) && (location.getLatitude() == lastLocation.getLatitude()) && (location.getLongitude() == lastLocation.getLongitude());

        // Ignore a regular location identical to the last one.
        if (!isMotionChange && !isPassiveLocationProvider && isSameLocation) {
            // Only regular fixes are dropped as duplicates; motion-change and passive fixes are
            // processed even at the same position.
            TSLog.logWarning(TSLog.StringCipher.decrypt(""));
            return;
        }

        // We have a new location!

        // Priority 1:  If we have a stop-timeout, and user has moved > stationaryRadius, we shall consider not going stationary.
        if (motionStopTime > 0 && stopLocation != null) {
            // Moving beyond the stationary radius during a countdown cancels it, so the device
            // stays moving. With a radius of 25 m, a fix 40 m from the stop location cancels it.
            float distance = location.distanceTo(stopLocation);
            TSLog.logDebug(TSLog.StringCipher.decrypt("") + distance);

            if (distance > Settings.getStationaryRadius()) {
                cancelStopTimeout();
            }
        }

        // The motion-change fix decides continuous updates: moving starts them and stationary
        // stops them, after which the fix is processed and may relaunch the app.
        if (isMotionChange) {
            if (isMoving) {
                // Moving: (re)start continuous location updates.
                startLocationUpdates();
                playSound(TSLog.StringCipher.decrypt(""));

            } else {
                TSLog.logPlain(TSLog.StringCipher.decrypt(""));
                stopLocationUpdates();
                lastStationaryLocation = location;
                playSound(TSLog.StringCipher.decrypt(""));
            }

            processLocation(location);
            sendMotionChangeRequest(location);

        } else if (isPassiveLocationProvider) {
            // Passive fixes are processed, and a service that is not tracking stops after handling
            // one.
            TSLog.logPlain(TSLog.StringCipher.decrypt("") + running);
            processLocation(location);

            playSound(TSLog.StringCipher.decrypt(""));
            if (!running) {
                stopSelf();
                return;
            }
        } else {
            // Regular GPS requests.
            if ((locationRequest != null) && (location.getAccuracy() <= averageAccuracy) && !Settings.getDisableElasticity() && Settings.getDistanceFilter() > 0) {
                // Elasticity applies only when the fix is at least as accurate as the average,
                // elasticity is enabled and a positive distance filter is set; a new filter
                // derived from speed is applied and the updates are re-registered only when it
                // differs.
                float newDistanceFilter = Settings.calculateDistanceFilter(location.getSpeed());
                if (newDistanceFilter != locationRequest.getSmallestDisplacement()) {
                    TSLog.logDebug(TSLog.StringCipher.decrypt("") + locationRequest.getSmallestDisplacement() + TSLog.StringCipher.decrypt("") + newDistanceFilter + TSLog.StringCipher.decrypt(""));
                    locationRequest.setSmallestDisplacement(newDistanceFilter);
                    restartLocationUpdates();
                }
            }
            // A result can hold several deferred fixes; all of them are processed in order.
            List locations = locationResult.getLocations();
            // With auto-sync and batch sync, a flag is set for the duration of the loop and then
            // cleared, after which syncPendingLocations runs once for the whole set.
            if ((locations.size() > 0) && Settings.getAutoSync() && Settings.getBatchSync()) {
                Settings.setDisableAutoSync(true);
            }
            for (Iterator it = locations.iterator(); it.hasNext();) {
                Location thisLocation = (Location) it.next();
                processLocation(thisLocation);
            }
            if (Settings.getDisableAutoSync()) {
                Settings.setDisableAutoSync(false);
                syncPendingLocations();
            }

            playSound(TSLog.StringCipher.decrypt(""));
        }
        // Check if we need to cleanup old locaiton records.
        Calendar now = Calendar.getInstance();
        // Whole days by integer division: 36 hours gives 1 and prunes, 23 hours gives 0 and does
        // not.
        long diffDays = (now.getTimeInMillis() - lastCleanupCalendar.getTimeInMillis()) / (24 * 60 * 60 * 1000);
        if (diffDays >= 1) {
            locationDatabase.prune(getMaxDaysToPersist());
            lastCleanupCalendar = now;
        }
    }

    /**
     * Processes one fix: updates accuracy and odometer, stamps the odometer into the fix's extras,
     * stores it when tracking and allowed, then either relaunches the app in the background or
     * posts the Location on the bus.
     */
    private void processLocation(Location location) {
        updateAverageAccuracy(location);
        TSLog.logDebug(HttpRequest.StringDecoder.decode("") + odometer + HttpRequest.StringDecoder.decode("") + averageAccuracy);

        // Attempt to parse extras from location
        boolean shouldPersist           = true;
        Bundle extras                   = location.getExtras();

        // The odometer is written into the fix's extras so locationToJson includes it in the
        // stored and posted JSON.
        extras.putFloat(HttpRequest.StringDecoder.decode(""), odometer);

        String locationType             = extras.getString(HttpRequest.StringDecoder.decode(""));
        boolean isCurrentPosition       = locationType.equalsIgnoreCase(HttpRequest.StringDecoder.decode(""));

        // Only current-position fixes can opt out of storage, through a boolean in their options
        // JSON; unparsable options are logged and storage stays on.
        if (isCurrentPosition && extras.containsKey(HttpRequest.StringDecoder.decode(""))) {
            try {
                JSONObject options = new JSONObject(extras.getString(HttpRequest.StringDecoder.decode("")));
                if (options.has(HttpRequest.StringDecoder.decode(""))) {
                    shouldPersist = options.getBoolean(HttpRequest.StringDecoder.decode(""));
                }
            } catch (JSONException e) {
                TSLog.logWarning(HttpRequest.StringDecoder.decode(""));
                e.printStackTrace();
            }
        }
        // When not tracking, fixes are still posted but not stored.
        if (running && shouldPersist) {
            persistLocation(location);
        }

        // Dont bother firing location update if we're already launching app
        if (activityLaunching) { return; }

        EventBus bus = EventBus.getDefault();
        // Relaunching replaces the bus post, so a background relaunch carries the location in the
        // launch intent instead.
        if( Settings.getForceReloadOnLocationChange() && !isAppInForeground()) {
            Bundle bundle = new Bundle();
            bundle.putString(HttpRequest.StringDecoder.decode(""), locationToJson(location,currentActivity).toString());
            launchActivity(FORCE_RELOAD_LOCATION_CHANGE, bundle);
        } else {
            bus.post(location);
        }
    }

    /**
     * Tags the triggering location with the first triggering geofence's id and the transition
     * name, stores it whether or not tracking is running, and relaunches the app when configured.
     * Transitions other than enter, exit and dwell leave the action name null.
     */
    @Subscribe
    public void onEventBackgroundThread(GeofencingEvent e) {
        if (!Settings.isValid()) {
            return;
        }

        lastGeofencingEvent = e;
        Location location = lastGeofencingEvent.getTriggeringLocation();
        Bundle extras     = location.getExtras();

        if (extras == null) {
            extras = new Bundle();
        }

        String actionName = null;

        switch (lastGeofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                actionName = HttpRequest.StringDecoder.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                actionName = HttpRequest.StringDecoder.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                actionName = HttpRequest.StringDecoder.decode("");
                break;
        }
        // Only the first triggering geofence is recorded when several fire together.
        Geofence fence = e.getTriggeringGeofences().get(0);
        extras.putString(HttpRequest.StringDecoder.decode(""),  fence.getRequestId());
        extras.putString(HttpRequest.StringDecoder.decode(""),actionName);

        location.setExtras(extras);

        persistLocation(location);

        Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + e);

        if (Settings.getForceReloadOnGeofence() && !isAppInForeground() && !activityLaunching) {
            Bundle bundle = new Bundle();
            bundle.putString(HttpRequest.StringDecoder.decode(""),geofencingEventToJson(lastGeofencingEvent, currentActivity).toString());
            launchActivity(FORCE_RELOAD_GEOLOCATION,bundle);
        }
        playSound(HttpRequest.StringDecoder.decode(""));
    }

    /**
     * Stop location and stop time are cleared even when no task is scheduled, so the next
     * stationary result starts a fresh countdown.
     */
    private void cancelStopTimeout() {
        if (stopTimeoutRunnable != null) {
            TSLog.logPlain(HttpRequest.StringDecoder.decode(""));
            if (isMoving) {
                playSound(HttpRequest.StringDecoder.decode(""));
            }
            handler.removeCallbacks(stopTimeoutRunnable);
            stopTimeoutRunnable = null;
        }
        stopLocation = null;
        motionStopTime = 0;
    }

    /**
     * Ignored unless tracking and Settings are valid. The new state is stored in the field and
     * persisted first. With no change, only a plain single fix is requested; with a change,
     * continuous updates and any countdown stop and a single fix with an extra option is
     * requested. Continuous updates are not started here; in this class they start from
     * handleSetConfig or the motion-change branch of the LocationResult handler.
     */
    final void setMotionState(Boolean isMoving) {
        if (!running || !Settings.isValid()) { return; }

        // A null previous state never equals the new value, so the first call after start always
        // counts as a change.
        Boolean wasMoving = this.isMoving;
        // Will be used to determine the predicate when posting event.
        this.isMoving        = isMoving;
        Settings.setIsMoving(isMoving);

        TSLog.logDebug(HttpRequest.StringDecoder.decode("") + this.isMoving + HttpRequest.StringDecoder.decode("") + wasMoving);

        // If there's been any change in motion-state from last known state, start/stop location updates.
        if (wasMoving == this.isMoving) {
            // No change.  Just request a current service to record a position at this location.
            JSONObject locationOptions = new JSONObject();
            requestSingleLocation(DEFAULT_LOCATION_TIMEOUT, locationOptions);
            return;
        }

        // Moving to stationary: fall back to the last known location if the request times out.
        if (!this.isMoving) { lastLocationPending = true; }

        // Only the change path sets this option, which separates the two kinds of single-fix
        // request.
        JSONObject locationOptions = new JSONObject();
        try {
            locationOptions.put(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        stopLocationUpdates();
        cancelStopTimeout();
        requestSingleLocation(DEFAULT_LOCATION_TIMEOUT, locationOptions);
    }

    /**
     * Persists the zero with apply(), which writes asynchronously.
     */
    private void resetOdometer() {
        this.odometer = 0;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(HttpRequest.StringDecoder.decode(""), this.odometer);
        editor.apply();
    }

    /**
     * Adds distance only when there is a previous accepted fix and the new fix reports speed.
     * While moving any distance counts; while stationary only steps of at least the stationary
     * radius do, so with a 25 m radius a 10 m jitter is ignored and a 30 m move is added.
     */
    private void updateOdometer(Location location) {
        if ((previousLocation != null) && location.hasSpeed()) {
            float distance = location.distanceTo(previousLocation);
            // Don't count distance unless it exceeds stationary-radius
            if (isMoving() || (distance >= Settings.getStationaryRadius())) {
                odometer += distance;
            } else {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(HttpRequest.StringDecoder.decode(""), odometer);
            editor.apply();
        }
    }

    /**
     * Relaunches the app with the motion state and location only when in the background and
     * configured; processLocation has already handled the bus post.
     */
    private void sendMotionChangeRequest(Location location) {
        if (!isAppInForeground() && Settings.getForceReloadOnMotionChange()) {
            Bundle bundle = new Bundle();
            bundle.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            bundle.putBoolean(HttpRequest.StringDecoder.decode(""), true);
            bundle.putBoolean(HttpRequest.StringDecoder.decode(""), true);
            bundle.putBoolean(HttpRequest.StringDecoder.decode(""), Settings.getIsMoving());

            bundle.putString(HttpRequest.StringDecoder.decode(""), locationToJson(location, currentActivity).toString());

            launchActivity(FORCE_RELOAD_MOTION_CHANGE,bundle);
        }
    }

    /**
     * Maps desired-accuracy metres to a fused-location priority: −1 and 0 to high accuracy, 10 to
     * balanced, 100 to low power, 1000 and 3000 to no power. Any other value, such as 5, falls
     * back to balanced.
     */
    private Integer toLocationPriority(Integer desiredAccuracy) {
        Integer priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        switch (desiredAccuracy) {
            case -1:
            case 0:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                priority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
                priority = LocationRequest.PRIORITY_NO_POWER;
                break;
            case 3000:
                priority = LocationRequest.PRIORITY_NO_POWER;
                break;
        }
        return priority;
    }

    /**
     * Strips one pattern from the string, splits it, and maps each known name to a
     * DetectedActivity code; unknown names are logged and skipped, so the list can end up empty.
     */
    private ArrayList parseActivityTypes(String types) {
        ArrayList<Integer> activityTypes = new ArrayList<Integer>();
        List typesArray = Arrays.asList(types.replaceAll(TSLog.StringCipher.decrypt(""),"").split(TSLog.StringCipher.decrypt("")));
        for (Iterator it = typesArray.iterator(); it.hasNext();) {
            String element = (String) it.next();
            if (element.equalsIgnoreCase(TSLog.StringCipher.decrypt(""))) {
                activityTypes.add(DetectedActivity.IN_VEHICLE);
            } else if (element.equalsIgnoreCase(TSLog.StringCipher.decrypt(""))) {
                activityTypes.add(DetectedActivity.ON_BICYCLE);
            } else if (element.equalsIgnoreCase(TSLog.StringCipher.decrypt(""))) {
                activityTypes.add(DetectedActivity.ON_FOOT);
            } else if (element.equalsIgnoreCase(TSLog.StringCipher.decrypt(""))) {
                activityTypes.add(DetectedActivity.RUNNING);
            } else if (element.equalsIgnoreCase(TSLog.StringCipher.decrypt(""))) {
                activityTypes.add(DetectedActivity.WALKING);
            } else {
                Log.w(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt("") + element);
            }
        }
        return activityTypes;
    }

    /**
     * Gives a name for each listed DetectedActivity type and a fallback name for any other value.
     */
    public static String getActivityName(int type) {
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.ON_BICYCLE:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.ON_FOOT:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.STILL:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.UNKNOWN:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.TILTING:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.WALKING:
                return HttpRequest.StringDecoder.decode("");
            case DetectedActivity.RUNNING:
                return HttpRequest.StringDecoder.decode("");
            default:
                return HttpRequest.StringDecoder.decode("");
        }
    }

    private void removeGeofence(String identifier) {
        TSGeofence.remove(identifier);
    }

    private void removeAllGeofences() {
        TSGeofence.removeAll();
    }

    /**
     * No active network counts as disconnected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(HttpRequest.StringDecoder.decode(""));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /**
     * Returns whether the record was stored. Each successful insert triggers a sync when a URL is
     * set, auto-sync is on and the network is up; syncPendingLocations itself declines while
     * requests are outstanding.
     */
    private boolean persistLocation(Location location) {
        // Persisting is disabled when max days to persist is 0.
        if (getMaxDaysToPersist() == 0) { return false; }

        JSONObject locationData = locationToJson(location, currentActivity);

        if (locationDatabase.persist(locationData, Settings.getMaxRecordsToPersist())) {
            String url   = getUrl();
            if (url != null && Settings.getAutoSync() && isNetworkConnected()) {
                syncPendingLocations();
            }
            return true;
        }
        Log.w(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt("") + location);
        return false;
    }

    // Number of location requests awaiting server response.
    private int pendingRequestCount = 0;

    /**
     * Google Volley stuff.
     * The following success/error methods handle server-responses to sync requests.
     */

    private RequestQueue requestQueue;

    /**
     * Retrieve all pending locations from DB and fire them against HttpService
     */
    private List syncPendingLocations() {
        // Returns null without sending while earlier requests are outstanding. Otherwise it
        // fetches the records with locking, sends them one per request or grouped in batches,
        // counts the requests in pendingRequestCount, and returns the list.
        if (pendingRequestCount > 0) {
            // We're waiting on a previous sync to upload to server.
            return null;
        }

        TSLog.logFormatted(HttpRequest.StringDecoder.decode("") + pendingRequestCount + HttpRequest.StringDecoder.decode(""));

        pendingRequestCount = 0;
        // Fetched records stay locked until updatePersistedLocation(s) deletes them on success or
        // unlocks them on failure for a later retry.
        List locations = locationDatabase.allWithLocking();

        if (!locations.isEmpty()) {
            boolean batchSync = Settings.values.getBoolean(HttpRequest.StringDecoder.decode(""), false);
            if (batchSync) {
                int locationsSize = locations.size();
                // Without a configured batch size, one request carries every record.
                int batchSize = (Settings.values.containsKey(HttpRequest.StringDecoder.decode(""))) ? Settings.values.getInt(HttpRequest.StringDecoder.decode("")) : locationsSize;
                List<LocationRecord> collection = new ArrayList<LocationRecord>();
                for (int n=0;n<locationsSize;n++) {
                    collection.add((LocationRecord)locations.get(n));
                    // Sends when a batch fills or at the last record. Seven records with a batch
                    // size of 3 give batches of 3, 3 and 1 and a count of 3. A batch size of 0 or
                    // less never matches, so everything goes in the final request.
                    if ((collection.size() == batchSize) || ((n+1) == locationsSize)) {
                        pendingRequestCount++;
                        HttpRequest request = createBatchRequest(new ArrayList<LocationRecord>(collection));
                        requestQueue.add(request);
                        collection.clear();
                    }
                }
            } else {
                // Per-record mode sets the count to the number of records before any request is
                // queued.
                pendingRequestCount = locations.size();
                Iterator it = locations.iterator();
                while (it.hasNext()) {
                    HttpRequest request = createRecordRequest((LocationRecord)it.next());
                    requestQueue.add(request);
                }
            }
        } else {
            pendingRequestCount = 0;
        }
        return locations;
    }

    /**
     * The batch listeners receive this service and the list; success deletes the records and
     * failure unlocks them before the count is updated.
     */
    final void updatePersistedLocations(Boolean success, List locations) {
        if (success) {
            locationDatabase.destroy(locations);
        } else {
            locationDatabase.unlock(locations);
        }
        onSyncComplete(success);
    }

    /**
     * Per-record counterpart of updatePersistedLocations, used through the listeners built in
     * createRecordRequest.
     */
    final void updatePersistedLocation(Boolean success, LocationRecord locationRecord) {
        if (success) {
            locationDatabase.destroy(locationRecord);
        } else {
            locationDatabase.unlock(locationRecord);
        }
        onSyncComplete(success);
    }

    /**
     * @param success
     */
    private void onSyncComplete(Boolean success) {
        // Called once per finished request; the held reply goes out only when the count reaches
        // zero.
        pendingRequestCount--;
        if ((pendingRequestCount <= 0)) {
            // Fire any pending syncBundle.  We're finished.
            if (pendingSyncBundle != null) {
                // The success flag reflects the request that finished last, not every request in
                // the sync.
                pendingSyncBundle.putBoolean(HttpRequest.StringDecoder.decode(""), success);
                // On success the reply lists the records returned by the sync that created the
                // held reply.
                if (success) {
                    // We'll build an array of synced locations to POST to JS.
                    JSONArray jsonLocations = new JSONArray();
                    Iterator it = pendingLocations.iterator();
                    while (it.hasNext()) {
                        LocationRecord l = (LocationRecord)it.next();
                        jsonLocations.put(l.json);
                    }
                    pendingSyncBundle.putString(HttpRequest.StringDecoder.decode(""), jsonLocations.toString());
                }
                EventBus.getDefault().post(pendingSyncBundle);
                pendingSyncBundle = null;
            }
            // Finishing the last upload stops a service that is not tracking.
            if (!running) {
                stopSelf();
            }
        } else if (success) {
            syncPendingLocations();
        }
    }

    /**
     * Posts an HTTP response event with the status code, which is 0 when there is no network
     * response, and the full response body, then logs the details.
     */
    final void onSyncError(VolleyError error) {
        String message      = error.getMessage();
        int statusCode      = 0;
        String responseStr  = null;
        Bundle event        = new Bundle();

        event.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        event.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        event.putString(HttpRequest.StringDecoder.decode(""), "");

        if (error.networkResponse != null) {
            statusCode     = error.networkResponse.statusCode;
            // The event gets the whole body; only the logged copy is cut to 500 characters below.
            responseStr    = new String(error.networkResponse.data);
            event.putString(HttpRequest.StringDecoder.decode(""), responseStr);
            // Log only the first 500 characters of the response.
            if (responseStr.length() > 500) {
                responseStr = responseStr.substring(0, 500);
            }
        }
        event.putInt(HttpRequest.StringDecoder.decode(""), statusCode);
        EventBus.getDefault().post(event);

        Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
        Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + statusCode);

        if (message != null) {
            Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + message);
        } else {
            Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + error.toString());
        }
        if (responseStr != null) {
            Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode("") + responseStr);
        }
        Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
    }

    /**
     * Google Volley
     * @param record
     * @return
     */
    private HttpRequest createRecordRequest(LocationRecord record) {
            // Wraps one record's JSON in the configured parameters under one key and attaches
            // listeners that carry this record. Returns null when building the JSON fails.
            TSLog.logInfo(HttpRequest.StringDecoder.decode("") + record.id);

            HttpRequest request      = null;
            try {
                JSONObject json = getHttpParams();
                json.put(HttpRequest.StringDecoder.decode(""), record.json);

                request = new HttpRequest(
                        getHttpMethod(),
                        getUrl(),
                        json,
                        getHeaders(),
                        new LocationSuccessListener(this, record),
                        new LocationErrorListener(this, record)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return request;
    }
    /**
     * Puts the records' JSON into an array under one key of the configured parameters; the
     * listeners carry the same list so the outcome can delete or unlock all of it.
     */
    private HttpRequest createBatchRequest(List locations) {
        TSLog.logValue(HttpRequest.StringDecoder.decode(""));
        JSONArray jsonLocations = new JSONArray();
        Iterator it = locations.iterator();
        while (it.hasNext()) {
            LocationRecord l = (LocationRecord)it.next();
            jsonLocations.put(l.json);
        }
        HttpRequest request  = null;
        try {
            JSONObject json = getHttpParams();
            json.put(HttpRequest.StringDecoder.decode(""), jsonLocations);

            request      = new HttpRequest(
                    getHttpMethod(),
                    getUrl(),
                    json,
                    getHeaders(),
                    new BatchSuccessListener(this, locations),
                    new BatchErrorListener(this, locations)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Determine if our app has a running task.
     * @return
     * @throws SecurityException
     */
    private Boolean isAppInForeground() throws SecurityException {
        // Returns true when any running task has a base activity from this package, so a task of
        // this app counts even when it is not on screen. A SecurityException is logged and
        // rethrown to the caller.
        ActivityManager activityManager = (ActivityManager) getSystemService(HttpRequest.StringDecoder.decode(""));

        try {
            List<ActivityManager.RunningTaskInfo> processes = activityManager.getRunningTasks(Integer.MAX_VALUE);
            Iterator it = processes.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) it.next();

                if (getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            TSLog.logError(HttpRequest.StringDecoder.decode(""));
            e.printStackTrace();
            throw e;
        }
        return false;
    }

    /**
     * Marks a launch in progress so processLocation stops posting, then starts the app's launch
     * activity with the reason code, one extra flag and the given Bundle, flagged as started from
     * the background without user action or animation.
     */
    private void launchActivity(int forceReloadAction, Bundle bundle) {
        activityLaunching =true;
        TSLog.logInfo(HttpRequest.StringDecoder.decode(""));

        PackageManager pm           = getPackageManager();
        Context context             = getApplicationContext();
        Intent launchIntent         = pm.getLaunchIntentForPackage(context.getPackageName());

        bundle.putBoolean(HttpRequest.StringDecoder.decode(""), true);
        bundle.putInt(HttpRequest.StringDecoder.decode(""), forceReloadAction);
        launchIntent.putExtras(bundle);

        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchIntent);
    }

    /**
     * Request activity-recognition updates
     */
    private void requestActivityUpdates() {
        // Needs a connected client and the PendingIntent created in onConnected. The detection
        // interval is in milliseconds and defaults to 10,000.
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            TSLog.logError(HttpRequest.StringDecoder.decode(""));
            return;
        }

        long detectionInterval = Settings.values.getLong(HttpRequest.StringDecoder.decode(""), 10 * 1000);

        TSLog.logInfo(HttpRequest.StringDecoder.decode("") + detectionInterval);

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                googleApiClient,
                detectionInterval,
                activityRecognitionIntent);
    }

    /**
     * Used by releaseResources; it does nothing without a connected client.
     */
    private void removeActivityUpdates() {
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionIntent);
        locationUpdatesRequested = false;
    }

    /**
     * Called when a requested location did not arrive in time: fires a location-timeout event
     * to the client.
     */
    final void onLocationTimeout() {
        // If a stationary transition was waiting for its fix, the last known location is used
        // instead. If the state is moving with no continuous updates, resetting the field to null
        // makes setMotionState(true) count as a change and request a motion-change fix again. The
        // timeout error is then posted, and the service stops when not tracking.
        TSLog.logInfo(TSLog.StringCipher.decrypt(""));

        if (running && !startEventSent) {
            postStartedEvent();
        }

        if (lastLocationPending) {
            processLastLocation();
        } else if (isMoving()) {
            if (!locationUpdatesRequested) {
                isMoving = null;
                setMotionState(true);
            }
        }

        Bundle extras = new Bundle();
        extras.putString(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
        extras.putBoolean(TSLog.StringCipher.decrypt(""), true);
        extras.putBoolean(TSLog.StringCipher.decrypt(""), false);
        extras.putInt(TSLog.StringCipher.decrypt(""), LOCATION_ERROR_TIMEOUT);
        extras.putString(TSLog.StringCipher.decrypt(""),TSLog.StringCipher.decrypt(""));

        EventBus.getDefault().post(extras);

        if (!running) {
            stopSelf();
        }
    }

    /**
     * Feeds the last known fused location through the LocationResult handler, so it gets the same
     * processing as a delivered fix, after setting its type string. With no last known location,
     * only a warning is logged.
     */
    private void processLastLocation() {
        lastLocationPending = false;
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            TSLog.logInfo(HttpRequest.StringDecoder.decode(""));
            Bundle extras = lastLocation.getExtras();
            if (extras == null) {
                extras =  new Bundle();
            }
            extras.putString(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            lastLocation.setExtras(extras);
            List locations = new ArrayList<Location>();
            locations.add(lastLocation);
            onEventBackgroundThread(LocationResult.create(locations));
        } else {
            TSLog.logWarning(HttpRequest.StringDecoder.decode(""));
        }
    }

    // Requests a single high-accuracy location, timing out after `timeout` seconds.
    private void requestSingleLocation(int timeout, JSONObject event) {
        // Returns silently when providers are off or the client is disconnected, so no timeout is
        // scheduled either.
        if (!checkLocationEnabled() || (googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }

        TSLog.logPlain(HttpRequest.StringDecoder.decode("") + timeout + HttpRequest.StringDecoder.decode(""));

        try {
            if (!event.has(HttpRequest.StringDecoder.decode(""))) {
                event.put(HttpRequest.StringDecoder.decode(""), "");
            }
            // The current motion state is recorded in the options sent with the request.
            event.put(HttpRequest.StringDecoder.decode(""), isMoving);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Delivers at most one fix and expires after the timeout; 60 seconds gives 60,000 ms.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent intent = new Intent(this, LocationService.class);
        // The options JSON travels as the intent action to LocationService.
        intent.setAction(event.toString());

        // FLAG_ONE_SHOT with a fresh request code lets each single-fix request be delivered once
        // and separately.
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCounter++, intent, PendingIntent.FLAG_ONE_SHOT);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);

        // Every request posts the same shared runnable, so one arriving fix removes all pending
        // timeouts at once.
        handler.postDelayed(locationTimeoutRunnable, timeout * 1000);
    }

    /**
     * Registers continuous updates built from the current settings. Returns early when not
     * tracking, already requested, invalid or disconnected. With providers off and the app in the
     * foreground it posts DENIED but still registers.
     */
    @SuppressWarnings ("MissingPermission")
    private void startLocationUpdates() {
        if (!running || locationUpdatesRequested || !Settings.isValid()) { return; }

        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }
        if (!checkLocationEnabled() && isAppInForeground()) {
            postErrorEventBoxed(LOCATION_ERROR_DENIED);
        }

        TSLog.logPlain(TSLog.StringCipher.decrypt(""));
        // Removes an old registration before a new one is made.
        if (locationUpdateIntent != null) {
            stopLocationUpdates();
        }

        JSONObject event = new JSONObject();
        try {
            event.put(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
            event.put(TSLog.StringCipher.decrypt(""), isMoving);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent       = new Intent(this, LocationService.class);
        intent.setAction(event.toString());

        // The fixed request code 1 with FLAG_CANCEL_CURRENT replaces any earlier continuous-update
        // intent.
        locationUpdateIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(toLocationPriority(Settings.getDesiredAccuracy()));
        locationRequest.setInterval(Settings.getLocationUpdateInterval());
        locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
        locationRequest.setMaxWaitTime(Settings.getDeferTime());

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdateIntent);

        locationUpdatesRequested = true;
    }

    /**
     * Removes and re-adds the registration, since an existing registration keeps the parameters it
     * was made with. Needs both the request and its intent; otherwise it only logs a warning.
     */
    @SuppressWarnings ("MissingPermission")
    private void restartLocationUpdates() {
        if ((locationRequest == null) || (locationUpdateIntent == null)) {
            TSLog.logWarning(TSLog.StringCipher.decrypt(""));
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdateIntent);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdateIntent);
    }

    /**
     * Clearing the intent, request and flag lets startLocationUpdates register again and makes
     * applySettings and restartLocationUpdates skip re-registration.
     */
    @SuppressWarnings ("MissingPermission")
    private void stopLocationUpdates() {
        TSLog.logPlain(HttpRequest.StringDecoder.decode(""));
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            Log.i(HttpRequest.StringDecoder.decode(""), HttpRequest.StringDecoder.decode(""));
            return;
        }
        if (locationUpdateIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdateIntent);
            locationUpdatesRequested = false;
            locationUpdateIntent = null;
            locationRequest = null;
        }
    }

    /**
     * Created lazily on first use and released in releaseResources.
     */
    private ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            // Full-volume tones on the notification stream.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }

    /**
     * Plays the ToneGenerator tone mapped to the given sound name, if sounds are enabled.
     * @param name
     */
    private void playSound(String name) {
        // Maps a sound name to a ToneGenerator tone and plays it for 1000 ms when sounds are
        // enabled; an unknown name falls back to tone value 0.
        int tone     = 0;
        int duration = 1000;
        if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_PROP_ACK;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_SUP_PIP;
        } else if (name.equals(HttpRequest.StringDecoder.decode(""))) {
            tone = ToneGenerator.TONE_CDMA_DIAL_TONE_LITE;
        }
        if (soundsEnabled) {
            getToneGenerator().startTone(tone, duration);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Removing all Handler callbacks keeps the location timeout and stop-timeout runnables from
     * firing after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        TSLog.logWrapped(HttpRequest.StringDecoder.decode(""));

        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Unregisters from the bus first so no further events arrive, then closes the database and
     * request queue, cancels the stop timeout, and with a connected client removes activity and
     * location updates and geofences before disconnecting.
     */
    private void releaseResources() {
        instance = null;

        EventBus bus = EventBus.getDefault();
        synchronized(bus) {
            bus.unregister(this);
        }
        if (locationDatabase != null) {
            locationDatabase.close();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        cancelStopTimeout();

        if ((googleApiClient != null) && googleApiClient.isConnected()) {
            removeActivityUpdates();
            stopLocationUpdates();
            TSGeofence.unregisterAll();
            googleApiClient.disconnect();
        }
        // Released last: the steps above may still play a sound.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Builds the JSON record for a location: coordinates with accuracy, speed, bearing and
     * altitude; the activity when known; odometer and geofence data from the extras; the merged
     * configured extras; type; motion flag; a new random UUID; and a timestamp in a fixed format
     * and time zone. Returns null if building fails.
     */
    public static JSONObject locationToJson(Location location, DetectedActivity activity) {
        TimeZone tz = TimeZone.getTimeZone(TSLog.StringCipher.decrypt(""));
        SimpleDateFormat df = new SimpleDateFormat(TSLog.StringCipher.decrypt(""), Locale.ENGLISH);
        df.setTimeZone(tz);

        // The extras may be null, in which case type, odometer, geofence data and per-location
        // config are left out.
        Bundle extras       = location.getExtras();
        String type         = null;
        boolean isMoving    = false;
        JSONObject o        = null;

        try {
            o                      = new JSONObject();
            JSONObject json        = new JSONObject();
            JSONObject activityJson = new JSONObject();

            o.put(TSLog.StringCipher.decrypt(""), null);
            json.put(TSLog.StringCipher.decrypt(""), location.getLatitude());
            json.put(TSLog.StringCipher.decrypt(""), location.getLongitude());
            json.put(TSLog.StringCipher.decrypt(""), location.getAccuracy());
            json.put(TSLog.StringCipher.decrypt(""), location.getSpeed());
            json.put(TSLog.StringCipher.decrypt(""), location.getBearing());
            json.put(TSLog.StringCipher.decrypt(""), location.getAltitude());


            if (activity != null) {
                activityJson.put(TSLog.StringCipher.decrypt(""), getActivityName(activity.getType()));
                activityJson.put(TSLog.StringCipher.decrypt(""), activity.getConfidence());
                o.put(TSLog.StringCipher.decrypt(""),activityJson);
            }

            JSONObject locationConfig = null;
            if (extras != null) {
                String locationType = extras.getString(TSLog.StringCipher.decrypt(""));
                isMoving = extras.getBoolean(TSLog.StringCipher.decrypt(""), false);

                // Type stays null unless the location type matches one value or geofence data is
                // present; geofence data sets the type last.
                if (locationType.equalsIgnoreCase(TSLog.StringCipher.decrypt(""))) {
                    type = TSLog.StringCipher.decrypt("");
                }
                if (extras.containsKey(TSLog.StringCipher.decrypt(""))) {
                    o.put(TSLog.StringCipher.decrypt(""), extras.getFloat(TSLog.StringCipher.decrypt(""), 0.0f));
                }
                if (extras.containsKey(TSLog.StringCipher.decrypt(""))) {
                    JSONObject config = new JSONObject(extras.getString(TSLog.StringCipher.decrypt("")));
                    if (config.has(TSLog.StringCipher.decrypt(""))) {
                        locationConfig = config.getJSONObject(TSLog.StringCipher.decrypt(""));
                    }
                }
                if (extras.containsKey(TSLog.StringCipher.decrypt(""))) {
                    JSONObject geofenceJson = new JSONObject();
                    geofenceJson.put(TSLog.StringCipher.decrypt(""),extras.getBoolean(TSLog.StringCipher.decrypt("")));
                    geofenceJson.put(TSLog.StringCipher.decrypt(""), extras.getFloat(TSLog.StringCipher.decrypt(""),0.0f));
                    o.put(TSLog.StringCipher.decrypt(""), geofenceJson);

                }
                if (extras.containsKey(TSLog.StringCipher.decrypt(""))) {
                    JSONObject geofencingJson = new JSONObject();
                    geofencingJson.put(TSLog.StringCipher.decrypt(""), extras.getString(TSLog.StringCipher.decrypt("")));
                    geofencingJson.put(TSLog.StringCipher.decrypt(""),extras.getString(TSLog.StringCipher.decrypt("")));
                    o.put(TSLog.StringCipher.decrypt(""),geofencingJson);
                    type = TSLog.StringCipher.decrypt("");
                }
            }
            // Merge the configured extras with the per-location extras.
            JSONObject config = new JSONObject();
            // Configured extras from Settings come first and per-location ones second, so later
            // keys overwrite: {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
            List locationConfigs  = new ArrayList<JSONObject>();
            if (Settings.values.containsKey(TSLog.StringCipher.decrypt(""))) {
                locationConfigs.add(new JSONObject(Settings.values.getString(TSLog.StringCipher.decrypt(""))));
            }
            if (locationConfig != null ) {
                locationConfigs.add( locationConfig );
            }
            if (!locationConfigs.isEmpty()) {
                for (Iterator it = locationConfigs.iterator(); it.hasNext(); ) {
                    JSONObject cfg = (JSONObject)it.next();
                    Iterator keys = cfg.keys();
                    while (keys.hasNext()) {
                        String key = (String)keys.next();
                        Object value = cfg.get(key);
                        config.put(key, value);
                    }
                }
                o.put(TSLog.StringCipher.decrypt(""), config);
            }

            o.put(TSLog.StringCipher.decrypt(""), type);
            o.put(TSLog.StringCipher.decrypt(""), isMoving);
            // A fresh UUID per call, so serializing the same location twice gives two different
            // identifiers.
            o.put(TSLog.StringCipher.decrypt(""), UUID.randomUUID());
            o.put(TSLog.StringCipher.decrypt(""), json);
            // Formatted with the English locale and the fixed time zone, so device settings do not
            // change the output.
            o.put(TSLog.StringCipher.decrypt(""), df.format(location.getTime()));
        } catch (JSONException e) {
            Log.e(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt(""));
            e.printStackTrace();
            return null;
        }
        return o;
    }

    /**
     * Builds the relaunch payload for a geofence event from the first triggering geofence; any
     * transition other than enter or exit is given the third action name. On a JSONException the
     * partially filled object is returned.
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity) {
        JSONObject o        = new JSONObject();
        Location location   = event.getTriggeringLocation();
        Geofence fence      = event.getTriggeringGeofences().get(0);
        String action;
        int transition      = event.getGeofenceTransition();

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action = TSLog.StringCipher.decrypt("");
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            action = TSLog.StringCipher.decrypt("");
        } else {
            action = TSLog.StringCipher.decrypt("");
        }
        try {
            o.put(TSLog.StringCipher.decrypt(""),locationToJson(location, activity));
            o.put(TSLog.StringCipher.decrypt(""), fence.getRequestId());
            o.put(TSLog.StringCipher.decrypt(""), action);

        } catch (JSONException e) {
            TSLog.logError(TSLog.StringCipher.decrypt(""));
            e.printStackTrace();
        }
        return o;
    }
}
