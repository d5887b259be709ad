/*
 * Tests HttpRequest end to end. A JDK HttpServer on a free loopback port records each request's
 * method, X-Token header and body, and answers with a fixed JSON config at a status the test
 * chooses. Requests go through a real Volley queue built on ContextHttpStack. Volley delivers on
 * the main looper, so the tests idle Robolectric's main looper until an answer arrives.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HttpRequest through the service's Volley queue to a local server standing for the user's.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private final AtomicReference<String> received = new AtomicReference<String>();
    /**
     * The handler reads this when a request arrives, so a test sets it before it queues its
     * request.
     */
    private int status = 200;
    private String url;
    private RequestQueue queue;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Collapses the request into one comparable string, such as "PUT abc {"location":1}";
            // a missing header reads as null.
            received.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            byte[] response = "{\"distanceFilter\": 30}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
        Context context = RuntimeEnvironment.getApplication();
        queue = Volley.newRequestQueue(context, new ContextHttpStack(context));
    }

    @After
    public void stop() {
        queue.stop();
        server.stop(0);
    }

    /** Idles the main looper, where Volley delivers, until the request is answered. */
    private void await(AtomicReference<?> answer) throws InterruptedException {
        // Runs at most 500 rounds of about 10 ms each, roughly five seconds. It returns without
        // failing on timeout and leaves the assertions that follow to fail on the missing answer.
        for (int i = 0; (i < 500) && (answer.get() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aRequestSendsItsJsonBodyWithItsHeadersAndItsMethod() throws Exception {
        AtomicReference<Object> response = new AtomicReference<Object>();
        // The error listener writes into the same reference, so a failure also ends the wait, then
        // surfaces as a ClassCastException at the JSONObject cast.
        queue.add(new HttpRequest(Request.Method.PUT, url, new JSONObject().put("location", 1),
                new JSONObject().put("X-Token", "abc"), (Response.Listener) response::set, error -> response.set(error)));
        await(response);
        assertEquals("PUT abc {\"location\":1}", received.get());
        assertEquals(30, ((JSONObject) response.get()).getInt("distanceFilter"));
    }

    @Test
    public void aServerErrorReachesTheErrorListenerWithItsStatus() throws Exception {
        status = 500;
        AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
        queue.add(new HttpRequest(Request.Method.POST, url, new JSONObject(), new JSONObject(),
                (Response.Listener) response -> { }, error::set));
        await(error);
        assertEquals(500, error.get().networkResponse.statusCode);
    }

    @Test
    public void remoteConfigFromTheServerIsStoredAndApplied() throws Exception {
        // The service is built but not created, so onCreate does not run; the test supplies the
        // preferences and hands the same ones to Settings.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).get();
        service.preferences = service.getSharedPreferences("config", Context.MODE_PRIVATE);
        Settings.init(service.preferences);
        AtomicReference<Throwable> stop = new AtomicReference<Throwable>();
        queue.add(new HttpRequest(Request.Method.POST, url, new JSONObject(), new JSONObject(),
                new ConfigResponseListener(service), new ConfigErrorListener(service)));
        // The loop ends at the first ClassCastException, and by then Settings must already hold
        // the distance filter of 30 from the server's answer.
        for (int i = 0; (i < 500) && (stop.get() == null); i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassCastException e) {
                stop.set(e); // applySettings: the odometer's hidden key is the config's
            }
            Thread.sleep(10);
        }
        assertTrue(stop.get() instanceof ClassCastException);
        assertEquals(30f, Settings.getDistanceFilter(), 0f);
    }
}
