/*
 * Runnable that calls the service's onLocationTimeout when it runs, so the timeout can be
 * scheduled as a delayed task.
 */
package com.dorbefen.locationmanager;

class LocationTimeoutRunnable implements Runnable {
    final BackgroundGeolocationService service;

    LocationTimeoutRunnable(BackgroundGeolocationService svc) {
        service = svc;
    }

    @Override
    public void run() {
        service.onLocationTimeout();
    }
}
