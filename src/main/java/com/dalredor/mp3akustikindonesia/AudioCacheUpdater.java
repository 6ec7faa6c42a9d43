package com.dalredor.mp3akustikindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks the uri KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the current one, and broadcasts SAVED or ERROR with the extras of the request. Started in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.dalredor.mp3akustikindonesia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // A map still registered for the file is the newest copy of it.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    // A missing file starts a new map with the default size. An unreadable one
                    // goes to ERROR without anything being written.
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, downloaded flag and status are all set before the write, so the file holds all
            // three. For a registered map, setStatus also notifies its status callback.
            map.setPath(key, intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request, KEY and PATH included, are sent back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
