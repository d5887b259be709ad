/*
 * Error callback for a batch sync request: it reports the error to the service first, then has the
 * service update every record of the batch as failed.
 */
package com.dorbefen.locationmanager;

import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorListener implements com.android.volley.Response.ErrorListener {
    final BackgroundGeolocationService service;
    final List locations;

    BatchErrorListener(BackgroundGeolocationService svc, List locations) {
        service = svc;
        this.locations = locations;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.onSyncError(error);
        service.updatePersistedLocations(false, locations);
    }
}
