package com.torvelio.azc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache map file (in getFileStreamPath(FILENAME)), registers the map with
 * AudioCacheService.putMap under that name, and reports LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    /** Reports a helper service's result by local broadcast, echoing the request's extras. */
    static void reply(Context context, String service, String result, Intent request) {
        Intent broadcast = new Intent("com.torvelio.azc." + service + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
        String result;
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putMap(fileName, read(this, fileName));
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        reply(this, "AudioCacheLoader", result, intent);
    }
}
