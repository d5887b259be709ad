/*
 * Runs BackgroundGeolocationService and its companion services under Robolectric, with the test
 * registered on the default EventBus. Bundles the service posts collect in events, and exceptions
 * that any subscriber throws, which EventBus reposts as SubscriberExceptionEvent, collect in
 * stops. Most tests drive one entry point, such as a platform intent, a bus post or a listener
 * callback. They assert the type of the exception and the method where the run stops, plus the
 * effects that came before it. startStop keeps the exception from startup, so the other tests
 * still run against the partly started service.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service's jobs as the platform and the host drive them; each runs until a hidden (empty) string stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final List<Bundle> events = new ArrayList<Bundle>();
    private final List<Throwable> stops = new ArrayList<Throwable>();
    /**
     * Bundles the test posts itself. onEvent(Bundle) receives these too, so they are kept out of
     * events.
     */
    private final List<Bundle> commands = new ArrayList<Bundle>();
    private ServiceController<BackgroundGeolocationService> controller;
    private BackgroundGeolocationService service;
    private RuntimeException startStop;

    @Subscribe
    public void onEvent(Bundle event) {
        // Bundle does not override equals, so only the very objects the test posted are filtered
        // out.
        if (!commands.contains(event)) {
            events.add(event);
        }
    }

    @Subscribe
    public void onEvent(SubscriberExceptionEvent event) {
        // Tests read stops right after the call that posts, so they rely on handling that runs on
        // the posting thread.
        stops.add(event.throwable);
    }

    @Before
    public void start() {
        // One helper a process; each test is a new process here.
        ReflectionHelpers.setStaticField(LocationDatabaseHelper.class, "instance", null);
        // Registered before the service is created so that events posted during startup are
        // caught.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildService(BackgroundGeolocationService.class, new Intent());
        service = controller.get();
        try {
            // Startup is expected to throw; catching the exception lets every test begin from the
            // same partly started service.
            controller.create().startCommand(0, 1);
        } catch (RuntimeException e) {
            startStop = e;
        }
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        // The service registers itself at startup, and most tests never destroy it. If it stayed
        // on the shared default bus, it would receive the next test's posts.
        if (EventBus.getDefault().isRegistered(service)) {
            EventBus.getDefault().unregister(service);
        }
    }

    private static void assertStopsIn(Throwable stop, Class<? extends Throwable> type, String method) {
        assertNotNull("expected a stop in " + method, stop);
        assertTrue(stop.toString(), type.isInstance(stop));
        // Any frame with that method name counts, whatever its class, so the check proves only
        // that such a method was on the path.
        for (StackTraceElement frame : stop.getStackTrace()) {
            if (frame.getMethodName().equals(method)) {
                return;
            }
        }
        fail(method + " is not on the stack of " + stop);
    }

    private static Location location() {
        // One shared location for the location, geofence and JSON tests.
        Location location = new Location("gps");
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setTime(1000L);
        return location;
    }

    private static <T> T only(List<T> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void startRegistersLoadsSettingsOpensTheStoreAndStopsAtThePruneSql() {
        // Startup reached the store's prune and failed in its SQL. Registration and Settings.init
        // both took effect before that point.
        assertStopsIn(startStop, SQLiteException.class, "prune");
        assertTrue(startStop.getMessage().contains("DELETE FROM  WHERE"));
        assertTrue(EventBus.getDefault().isRegistered(service));
        assertTrue(Settings.isValid());
        // Looks in sqlite_master for the locations table that LocationDatabaseHelper.onCreate
        // defines.
        Cursor tables = LocationDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{"locations"});
        assertEquals(1, tables.getCount());
        tables.close();
    }

    @Test
    public void destroyUnregistersTheService() {
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service));
    }

    @Test
    public void commandsReachTheDispatcherWhichMatchesNoHiddenCommandName() {
        Bundle command = new Bundle();
        command.putString("command", "getCount");
        commands.add(command);
        // The command travels on the same bus as the events. A dispatcher that matches no name
        // posts nothing and throws nothing.
        EventBus.getDefault().post(command);
        assertTrue(events.isEmpty());
        assertTrue(stops.isEmpty());
    }

    @Test
    public void locationServiceStopsAtTheHiddenBatteryBroadcast() {
        // The action "{}" and a LocationResult holding one location; onHandleIntent throws before
        // any event is posted.
        Intent intent = new Intent().setAction("{}");
        intent.putExtra(LocationResult.EXTRA, LocationResult.create(new ArrayList<Location>(Collections.singletonList(location()))));
        try {
            Robolectric.buildService(LocationService.class).create().get().onHandleIntent(intent);
            fail("LocationService ran past the battery broadcast");
        } catch (NullPointerException e) {
            assertStopsIn(e, NullPointerException.class, "onHandleIntent");
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void movingActivitiesReachTheServiceWhichStopsAtTheHiddenLocationServiceName() {
        ActivityRecognitionService recognition = Robolectric.buildService(ActivityRecognitionService.class).create().get();
        // Unknown and tilting activities must be handled without any stop.
        for (int type : new int[]{DetectedActivity.UNKNOWN, DetectedActivity.TILTING}) {
            Intent intent = new Intent().putExtra(ActivityRecognitionResult.EXTRA,
                    new ActivityRecognitionResult(new DetectedActivity(type, 100), 0L, 0L));
            recognition.onHandleIntent(intent);
        }
        assertTrue(stops.isEmpty());

        // A still activity at 90% confidence reaches the service, which then stops in
        // checkLocationEnabled.
        Intent intent = new Intent().putExtra(ActivityRecognitionResult.EXTRA,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 90), 0L, 0L));
        recognition.onHandleIntent(intent);
        assertStopsIn(stops.get(0), NullPointerException.class, "checkLocationEnabled");
    }

    @Test
    public void stopTimeoutClearsTheStopTimeAndGoesStationary() {
        // A nonzero stop time, which running the task must reset to 0.
        service.motionStopTime = 5000L;
        new DelayedRestartTask(service).run();
        assertEquals(0L, service.motionStopTime);
    }

    @Test
    public void aLocationTimeoutWithNoMotionStateSetPostsTheTimeoutEvent() {
        // Right after startup no motion state is set, and exactly one event is expected.
        new LocationTimeoutRunnable(service).run();
        assertNotNull(only(events));
        assertTrue(stops.isEmpty());
    }

    @Test
    public void aRemoteConfigErrorIsLogged() {
        new ConfigErrorListener(service).onErrorResponse(new VolleyError("refused"));
        // The error's message must reach logcat at INFO level.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.INFO && log.msg.contains("refused")));
    }

    @Test
    public void syncListenersHandOnToTheStoreWhoseSqlIsHidden() {
        // A null database is harmless here, because LocationRecord does not keep it.
        LocationRecord record = new LocationRecord(null, 1, "uuid", "{}");
        List<LocationRecord> batch = Collections.singletonList(record);
        // Both success paths, single and batch, must end in the store's destroy, which throws on
        // its SQL.
        for (Runnable success : new Runnable[]{
                () -> new LocationSuccessListener(service, record).onResponse(new JSONObject()),
                () -> new BatchSuccessListener(service, batch).onResponse(new JSONObject())}) {
            try {
                success.run();
                fail("the store deleted a record with hidden SQL");
            } catch (SQLiteException e) {
                assertStopsIn(e, SQLiteException.class, "destroy");
            }
        }

        // A 500 response, so the posted http error event carries 500.
        VolleyError error = new VolleyError(new NetworkResponse(500, "down".getBytes(), Collections.<String, String>emptyMap(), false));
        try {
            // The error listener must post its event before unlock throws, because events is
            // checked only after the exception.
            new LocationErrorListener(service, record).onErrorResponse(error);
            fail("the store unlocked a record with hidden SQL");
        } catch (SQLiteException e) {
            assertStopsIn(e, SQLiteException.class, "unlock");
        }
        // The http error event is posted first; its keys are all one hidden string, so the status is what is left.
        Bundle event = only(events);
        assertEquals(500, event.get(event.keySet().iterator().next()));
    }

    @Test
    public void geofencesRegisterWithTheGeofencingApiAndARefusedOneIsAnError() {
        // TSGeofence holds static state, so removeAll runs first and last to keep this test
        // separate from the others.
        GoogleApiClient client = new GoogleApiClient.Builder(service).build();
        client.connect();
        TSGeofence.initialize(service, client);
        TSGeofence.removeAll();

        TSGeofence.createAndSave("home", 200f, 52.37, 4.89, true, false, false, 0);
        // Registered requests are looked up by the pending intent TSGeofence hands to the
        // geofencing API.
        GeofencingRequest request = LocationServices.GeofencingApi.requests.get(TSGeofence.geofencePendingIntent);
        assertEquals("home", request.getGeofences().get(0).getRequestId());

        TSGeofence.remove("home");
        assertTrue(LocationServices.GeofencingApi.requests.isEmpty());

        try {
            // A geofence with no transition type is refused with IllegalArgumentException, and
            // nothing is registered.
            TSGeofence.createAndSave("nowhere", 200f, 0, 0, false, false, false, 0);
            fail("a geofence without transitions was registered");
        } catch (IllegalArgumentException e) {
            assertTrue(LocationServices.GeofencingApi.requests.isEmpty());
        }
        // The refused geofence is not kept, so the next one registers.
        TSGeofence.createAndSave("work", 100f, 52.36, 4.90, false, true, false, 0);
        // only() shows that the refused geofence was not registered along with this one.
        request = LocationServices.GeofencingApi.requests.get(TSGeofence.geofencePendingIntent);
        assertEquals("work", only(request.getGeofences()).getRequestId());
        TSGeofence.removeAll();
    }

    @Test
    public void geofenceTransitionsStopAtTheBatteryBroadcastAndTheServiceAtItsHiddenExtras() {
        // An enter transition for one fence around the shared location.
        Geofence fence = new Geofence.Builder().setRequestId("home").setCircularRegion(52.37, 4.89, 200f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        GeofencingEvent event = new GeofencingEvent(0, Geofence.GEOFENCE_TRANSITION_ENTER, Collections.singletonList(fence), location());
        // GeofenceService throws inside onHandleIntent before it reaches the service.
        try {
            Robolectric.buildService(GeofenceService.class).create().get()
                    .onHandleIntent(new Intent().putExtra(GeofencingEvent.EXTRA, event));
            fail("GeofenceService ran past the battery broadcast");
        } catch (NullPointerException e) {
            assertStopsIn(e, NullPointerException.class, "onHandleIntent");
        }

        // Posted as GeofenceService would, the service's hidden extras keys collide and the location is not persisted;
        // so a configured force reload is never reached.
        EventBus.getDefault().post(event);
        assertStopsIn(stops.get(0), NullPointerException.class, "persistLocation");
    }

    @Test
    public void locationAndGeofencingEventToJsonCollapseIntoTheOneHiddenKey() throws Exception {
        // For a walking activity and for an exit event alike, each converter produces an object
        // with exactly one key.
        JSONObject json = BackgroundGeolocationService.locationToJson(location(), new DetectedActivity(DetectedActivity.WALKING, 80));
        assertEquals(1, json.length());

        Geofence fence = new Geofence.Builder().setRequestId("home").setCircularRegion(52.37, 4.89, 200f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        GeofencingEvent event = new GeofencingEvent(0, Geofence.GEOFENCE_TRANSITION_EXIT, Collections.singletonList(fence), location());
        assertEquals(1, BackgroundGeolocationService.geofencingEventToJson(event, null).length());
    }

    @Test
    public void theStoresLogCallsReachLogcatAtTheirLevels() {
        // Cleared first, so the four entries read back by index are exactly these four calls, in
        // order.
        ShadowLog.clear();
        TSLog.ok("a");
        TSLog.info("b");
        TSLog.warning("c");
        TSLog.error("d");
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        String[] messages = {"a", "b", "c", "d"};
        for (int i = 0; i < levels.length; i++) {
            ShadowLog.LogItem item = ShadowLog.getLogs().get(i);
            assertEquals(levels[i], item.type);
            // endsWith allows any prefix that TSLog puts before the message.
            assertTrue(item.msg.endsWith(messages[i]));
        }
    }
}
