/*
 * Combines two sources of session data: fixed settings parsed once from the bundled session.json
 * (endpoint, project and build ids, flags), and the signed-in tester's id and secret kept in
 * private shared preferences, which outlive the process. Bootstrap builds the instance and
 * EventStore reads the endpoint and credentials from it.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lanviza.util.Streams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The session asset (assets/session.json) together with the tester stored on this device.
 */
public class SessionAsset {

    private static final String PREFS_NAME = "com.lanviza.sdk";

    private final Context context;

    private final JSONObject json;

    private final SharedPreferences preferences;

    public SessionAsset(Context context) throws Exception {
        this.context = context.getApplicationContext();
        // Parsing happens here, so a missing asset or bad JSON throws from the constructor and
        // Bootstrap keeps no new instance.
        json = new JSONObject(Streams.read(context.getAssets().open("session.json")));
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasFlag(String name) {
        // An absent flags array gives false; name must not be null, since equals is called on it.
        JSONArray flags = json.optJSONArray("flags");
        for (int i = 0; flags != null && i < flags.length(); ++i) {
            if (name.equals(flags.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getServerEndpoint() {
        // optString and optInt give an empty string or 0 for a missing key instead of throwing.
        return json.optString("serverEndpoint");
    }

    public int getProjectId() {
        return json.optInt("projectId");
    }

    public int getBuildId() {
        return json.optInt("buildId");
    }

    public int getTesterId() {
        // 0 and an empty secret mean no tester is stored yet; the tests expect an id above 0 after
        // sign-in.
        return preferences.getInt("testerId", 0);
    }

    public String getSecret() {
        return preferences.getString("secret", "");
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setTester(int testerId, String secret) {
        // commit writes synchronously, so the id and secret are stored together before this
        // returns.
        preferences.edit().putInt("testerId", testerId).putString("secret", secret).commit();
    }
}
