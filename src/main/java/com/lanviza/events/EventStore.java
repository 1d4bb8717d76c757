/*
 * Keeps batches of recorded events as files in one private folder and uploads them. uploadAll
 * lists the folder, reads each file whole and posts it with the stored tester's id and secret
 * through ApiClient; a file is deleted only in its own success callback, so a failed or unanswered
 * upload leaves it for a later call. Bootstrap must already hold a session asset, or
 * getServerEndpoint fails on null.
 */
package com.lanviza.events;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.SessionAsset;
import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.internal.Bootstrap;
import com.lanviza.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The pending event files, one batch of events each, in a folder under the application's files folder.
 */
public class EventStore {

    private final File folder;

    public EventStore(Context context, String name) {
        // Nothing here creates the folder.
        folder = new File(context.getFilesDir(), name);
    }

    private File[] getPendingFiles() {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder doesn't exist or can't be read; the empty array
        // lets callers count zero instead.
        return files == null ? new File[0] : files;
    }

    public int getPendingFileCount() {
        return getPendingFiles().length;
    }

    /**
     * Sends each pending file to the backend in the background; a file is deleted once the backend accepted it.
     */
    public void uploadAll() {
        SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
        ApiClient client = new ApiClient(sessionAsset.getServerEndpoint());

        // One request per file; with two files two threads run at once, and BackendTest expects
        // two accepted upload lines.
        for (final File file : getPendingFiles()) {
            RequestParams params = new RequestParams();
            // Credentials are those stored when uploadAll runs; with no one signed in, 0 and an
            // empty secret are sent.
            params.put("testerId", String.valueOf(sessionAsset.getTesterId()));
            params.put("secret", sessionAsset.getSecret());
            try {
                params.put("events", Streams.read(new FileInputStream(file)));
            } catch (IOException e) {
                Log.e(Config.TAG, "Can't read " + file, e);
                // An unreadable file is logged and skipped, not deleted, so a later call tries it
                // again.
                continue;
            }
            client.uploadEvents(params, new ResponseHandler() {
                @Override
                public void onSuccess(String responseText) {
                    Log.v(Config.TAG, "Uploaded " + file.getName());
                    // Runs on the main thread; on failure the default ResponseHandler only logs
                    // and the file stays.
                    file.delete();
                }
            });
        }
    }
}
