/*
 * Error callback for syncing one location. The service reports the error before it updates the
 * record as failed, so the error is reported even when that update throws, as ServiceTest shows.
 */
package com.dorbefen.locationmanager;

import com.android.volley.VolleyError;

import com.dorbefen.locationmanager.data.LocationRecord;

class LocationErrorListener implements com.android.volley.Response.ErrorListener {
    final BackgroundGeolocationService service;
    final LocationRecord record;

    LocationErrorListener(BackgroundGeolocationService svc, LocationRecord record) {
        service = svc;
        this.record = record;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.onSyncError(error);
        service.updatePersistedLocation(false, record);
    }
}
