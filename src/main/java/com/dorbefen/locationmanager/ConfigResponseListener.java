package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigResponseListener implements com.android.volley.Response.Listener {
    final BackgroundGeolocationService service;

    ConfigResponseListener(BackgroundGeolocationService svc) {
        service = svc;
    }

    @Override
    public void onResponse(Object response) {
        handleResponse((JSONObject) response);
    }

    public void handleResponse(JSONObject json) {
        JSONObject rootNode;

        // Wrap the response when none of its keys is a known setting.
        Bundle values = Settings.values;
        int knownSettings = 0;
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            if (values.containsKey((String) iterator.next())) {
                knownSettings++;
            }
        }
        if (knownSettings == 0) {
            rootNode = new JSONObject();
            try {
                rootNode.put(TSLog.StringCipher.decrypt(""), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            rootNode = json;
        }

        SharedPreferences.Editor editor = service.preferences.edit();
        editor.putString(TSLog.StringCipher.decrypt(""), rootNode.toString());
        editor.commit();
        service.applySettings();
    }
}
