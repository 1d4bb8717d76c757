/*
 * Process-wide singleton that EventStore and the tests reach through getInstance. initialize must
 * run before getSessionAsset or getOptions are used, since both stay null until then;
 * reloadSessionAsset can later replace the asset.
 */
package com.lanviza.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.SessionAsset;

import java.util.List;

/**
 * Holds the SDK's state for the running application.
 */
public class Bootstrap {

    /**
     * Folder under the application's files folder that holds the pending event files.
     */
    public static final String EVENTS_FOLDER = "lanviza-events";

    /**
     * Created with the class, so all callers share these fields.
     */
    private static final Bootstrap instance = new Bootstrap();

    private SessionAsset sessionAsset;

    private Options options;

    private String mainActivity;

    public static Bootstrap getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        // The asset loads first; a failed load still lets Options be created.
        reloadSessionAsset(context);
        options = new Options(context);
    }

    public SessionAsset getSessionAsset() {
        return sessionAsset;
    }

    /**
     * On failure the previous asset stays, null before any successful load, so getSessionAsset can
     * return null.
     */
    public void reloadSessionAsset(Context context) {
        try {
            sessionAsset = new SessionAsset(context);
        } catch (Exception e) {
            Log.e(Config.TAG, "Can't load the session asset", e);
        }
    }

    public Options getOptions() {
        return options;
    }

    public List<ResolveInfo> resolveIntentActivities(Context context, Intent intent) {
        // Flag 0 asks for no extra filtering; an empty list means no activity matches the intent.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public void setMainActivity(String mainActivity) {
        Log.v(Config.TAG, "Main activity is " + mainActivity);
        this.mainActivity = mainActivity;
    }
}
