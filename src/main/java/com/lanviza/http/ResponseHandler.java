/*
 * Base callback that callers override as needed: success is ignored and failure is logged with the
 * error body.
 */
package com.lanviza.http;

import android.util.Log;

import com.lanviza.Config;

/**
 * Receives the outcome of a request on the main thread.
 */
public class ResponseHandler {

    public void onSuccess(String responseText) {
    }

    public void onFailure(Throwable t, String errorMessages) {
        Log.w(Config.TAG, "Request failed: " + errorMessages, t);
    }
}
