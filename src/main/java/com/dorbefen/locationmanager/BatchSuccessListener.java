/*
 * Success callback for a batch sync request: it ignores the response body and has the service
 * update every record of the batch as synced.
 */
package com.dorbefen.locationmanager;

import java.util.List;

class BatchSuccessListener implements com.android.volley.Response.Listener {
    final BackgroundGeolocationService service;
    final List locations;

    BatchSuccessListener(BackgroundGeolocationService svc, List locations) {
        service = svc;
        this.locations = locations;
    }

    @Override
    public void onResponse(Object response) {
        service.updatePersistedLocations(true, locations);
    }
}
