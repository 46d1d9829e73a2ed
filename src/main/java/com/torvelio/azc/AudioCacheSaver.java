package com.torvelio.azc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME (AudioCacheService.getMap)
 * to getFileStreamPath(FILENAME), and reports SAVED or ERROR with the FILENAME extra. It is started
 * with startForegroundService, so from Android O it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    /** The notification of a helper service that AudioCacheService starts in the foreground. */
    static void startForeground(android.app.Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheLoader.reply(this, "AudioCacheSaver", result, intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
