/*
 * Reads the anonymous-mode switch from the manifest meta-data once, when Bootstrap.initialize
 * constructs it; a later change needs another initialize.
 */
package com.lanviza.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Config;

/**
 * SDK options read from the application's meta-data in the manifest.
 */
public class Options {

    private boolean anonymousMode;

    Options(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data or a missing key gives false, as does the NameNotFoundException
            // path, where the field keeps its default.
            anonymousMode = metaData != null && metaData.getBoolean("com.lanviza.sdk.anonymousMode");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Config.TAG, "Can't read the application's meta-data", e);
        }
    }

    public boolean isAnonymousMode() {
        return anonymousMode;
    }
}
