package com.dorbefen.locationmanager;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

/**
 * Volley's HttpURLConnection stack for the service's request queue.
 */
class ContextHttpStack extends HurlStack {
    ContextHttpStack(Context context) {
        super();
    }
}
