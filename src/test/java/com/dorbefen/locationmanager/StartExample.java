/*
 * Drives the library through one scripted session under Robolectric, from service start through
 * six commands and the three IntentServices to service stop. The test registers on the default
 * EventBus before the first step and unregisters after the last, so its subscribers see everything
 * posted in between. Each step goes through run, which zeroes the static events counter, runs the
 * step, drains the main looper and prints the count. The Bundle and Location subscribers raise
 * that counter, and failures reach stopped either from run's catch or from EventBus's
 * SubscriberExceptionEvent.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example: Robolectric hosts the library and this class does the host's part. It starts the
 * service, posts commands on EventBus, runs the three IntentServices with what the platform would hand
 * them, and prints each event the service posts and whatever stops a run.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Every Bundle the test posts. The test's own Bundle subscriber receives them back, and this
     * list lets it skip them so that only Bundles from the service are counted.
     */
    private final ArrayList<Object> commands = new ArrayList<Object>();
    /**
     * Static so the static run helper can zero it before each step.
     */
    private static int events = 0;

    @Subscribe
    public void onEvent(Bundle event) {
        if (!commands.contains(event)) {
            events++;
            System.out.println("  event: " + event);
        }
    }

    @Subscribe
    public void onEvent(Location location) {
        events++;
        System.out.println("  location event: " + location);
    }

    /**
     * EventBus posts this when another subscriber's handler throws, because such an exception does
     * not reach run's catch.
     */
    @Subscribe
    public void onEvent(SubscriberExceptionEvent event) {
        stopped(event.throwable);
    }

    /**
     * Scans the frames from the throw point outward and prints the first one in a com.dorbefen
     * class. This test class matches too, so the throwable is printed alone only when no such
     * frame exists.
     */
    private static void stopped(Throwable t) {
        for (StackTraceElement frame : t.getStackTrace()) {
            if (frame.getClassName().startsWith("com.dorbefen")) {
                System.out.println("  stopped: " + t + "\n    at " + frame);
                return;
            }
        }
        System.out.println("  stopped: " + t);
    }

    private static void run(String step, Runnable part) {
        System.out.println(step);
        events = 0;
        try {
            part.run();
            // Runs the messages the step posted to the main looper, such as the stub client's
            // onConnected callbacks, so the events they cause count toward this step.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  ran through, " + events + " event(s) posted");
        } catch (RuntimeException e) {
            stopped(e);
        }
    }

    @Test
    public void run() {
        EventBus.getDefault().register(this);
        final ServiceController<BackgroundGeolocationService> service =
                Robolectric.buildService(BackgroundGeolocationService.class, new Intent());

        run("start BackgroundGeolocationService", () -> service.create().startCommand(0, 1));

        // Each command's name is a hidden (empty) string, so a host's Bundle here can only stand for it.
        for (final String name : new String[]{"setConfig", "getLocations", "getCount", "sync", "addGeofence", "getOdometer"}) {
            run("post command " + name, () -> {
                Bundle command = new Bundle();
                // Added before the post because the test's own subscriber receives the Bundle
                // during post.
                commands.add(command);
                EventBus.getDefault().post(command);
            });
        }

        final Location location = new Location("gps");
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());

        run("LocationService gets a fused location", () -> {
            Intent intent = new Intent().setAction("{}");
            intent.putExtra(LocationResult.EXTRA, LocationResult.create(new ArrayList<Location>(Collections.singletonList(location))));
            // Called directly, so the handling runs within this step rather than on an
            // IntentService worker thread.
            Robolectric.buildService(LocationService.class).create().get().onHandleIntent(intent);
        });

        run("ActivityRecognitionService gets STILL at 90%", () -> {
            Intent intent = new Intent();
            intent.putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(
                    new DetectedActivity(DetectedActivity.STILL, 90), System.currentTimeMillis(), 1000L));
            Robolectric.buildService(ActivityRecognitionService.class).create().get().onHandleIntent(intent);
        });

        run("GeofenceService gets an ENTER transition", () -> {
            Geofence fence = new Geofence.Builder().setRequestId("home").setCircularRegion(52.37, 4.89, 200f)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            Intent intent = new Intent();
            intent.putExtra(GeofencingEvent.EXTRA, new GeofencingEvent(0, Geofence.GEOFENCE_TRANSITION_ENTER,
                    Collections.singletonList(fence), location));
            Robolectric.buildService(GeofenceService.class).create().get().onHandleIntent(intent);
        });

        run("stop BackgroundGeolocationService", () -> service.destroy());
        EventBus.getDefault().unregister(this);
    }
}
