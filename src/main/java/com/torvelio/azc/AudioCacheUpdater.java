package com.torvelio.azc;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the service's current one
 * (action SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY = url, PATH = file), then writes that file.
 * Reports SAVED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started with startForegroundService, so from Android O it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (!"com.torvelio.azc.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.torvelio.azc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvelio.azc.extra.KEY");
        String path = intent.getStringExtra("com.torvelio.azc.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.putMap(fileName, map);
            }
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "AudioCacheUpdater", result, intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
