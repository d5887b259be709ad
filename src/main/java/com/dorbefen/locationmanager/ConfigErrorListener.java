package com.dorbefen.locationmanager;

import android.util.Log;

import com.android.volley.VolleyError;

class ConfigErrorListener implements com.android.volley.Response.ErrorListener  {
    final BackgroundGeolocationService service;

    ConfigErrorListener(BackgroundGeolocationService svc) {
        service = svc;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(TSLog.StringCipher.decrypt(""), TSLog.StringCipher.decrypt("") + error.toString());
    }
}
