/*
 * Volley JSON request whose headers come from a JSON object. The constructor copies each header
 * into a string map, and Volley reads that map through getHeaders when it sends the request.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request sending a JSON body with the configured headers.
 */
class HttpRequest extends JsonObjectRequest {
    private final Map<String, String> headers = new HashMap<String, String>();

    HttpRequest(int method, String url, JSONObject body, JSONObject headers, Response.Listener listener, Response.ErrorListener errorListener) throws JSONException {
        super(method, url, body, listener, errorListener);
        // Here headers is the JSON parameter, not the field. Each of its keys becomes one header,
        // and a JSONException from it aborts construction.
        Iterator keys = headers.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            this.headers.put(key, headers.getString(key));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    static class StringDecoder {
        static String decode(Object input) {
            return com.dorbefen.locationmanager.data.sqlite.StringDecoder.decrypt(input);
        }
    }
}
