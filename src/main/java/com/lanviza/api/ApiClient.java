/*
 * Sends form-encoded POST requests to the backend on a new thread per call and delivers each
 * outcome to a ResponseHandler on the main thread. The URL is the endpoint with the method name
 * appended without a separator, so the endpoint must end with its own slash. Concurrent calls may
 * complete in any order.
 */
package com.lanviza.api;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the backend: each method posts its parameters to the server endpoint plus the method's name.
 */
public class ApiClient {

    private final String serverEndpoint;

    /**
     * Callbacks go through this handler so they run on the main thread, where the code receiving
     * them can touch the UI.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(String serverEndpoint) {
        this.serverEndpoint = serverEndpoint;
    }

    public void verifyTester(RequestParams params, ResponseHandler handler) {
        post("verifyTester", params, handler);
    }

    public void createTester(RequestParams params, ResponseHandler handler) {
        post("createTester", params, handler);
    }

    public void uploadEvents(RequestParams params, ResponseHandler handler) {
        post("uploadEvents", params, handler);
    }

    private void post(final String method, final RequestParams params, final ResponseHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                // Declared outside the try so the catch can still pass a body that was already
                // read to onFailure.
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverEndpoint + method).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    // The body is the urlencoded form from RequestParams, sent as UTF-8; closing
                    // the stream ends the request body before the response is read.
                    out.write(params.toString().getBytes("UTF-8"));
                    out.close();

                    int status = connection.getResponseCode();
                    // getInputStream throws for status 400 and above, so those bodies come from
                    // the error stream, which may be null.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? null : Streams.read(in);
                    // Any status outside 200–299 becomes an exception after the body is kept, e.g.
                    // 403 gives "uploadEvents answered HTTP 403" plus the server's message in
                    // onFailure.
                    if (status / 100 != 2) {
                        throw new IOException(method + " answered HTTP " + status);
                    }
                    final String responseText = body;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            handler.onSuccess(responseText);
                        }
                    });
                } catch (final Exception e) {
                    final String errorMessages = body;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            handler.onFailure(e, errorMessages);
                        }
                    });
                }
            }
        }).start();
    }
}
