/*
 * Success callback for syncing one location: it ignores the response and has the service update
 * that record as synced. In ServiceTest this reaches the store's destroy.
 */
package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.data.LocationRecord;

class LocationSuccessListener implements com.android.volley.Response.Listener {
    final BackgroundGeolocationService service;
    final LocationRecord record;

    LocationSuccessListener(BackgroundGeolocationService svc, LocationRecord record) {
        service = svc;
        this.record = record;
    }

    @Override
    public void onResponse(Object response) {
        service.updatePersistedLocation(true, record);
    }
}
