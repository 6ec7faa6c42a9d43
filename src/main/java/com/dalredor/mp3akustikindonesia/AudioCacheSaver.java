/*
 * Saves one registered audio cache map to the app's private file of the same name and reports
 * SAVED or ERROR by local broadcast. onStartCommand enters the foreground before the intent is
 * queued for the worker thread. AudioCacheUpdater also uses enterForeground for its own starts.
 */
package com.dalredor.mp3akustikindonesia;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and broadcasts
 * SAVED or ERROR with the FILENAME extra. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService enters the foreground with this. */
    static void enterForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
        // A service started with startForegroundService must call startForeground soon after
        // starting. The ongoing flag keeps the notification in place while the save runs.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start request and before super queues the intent, so the service is
        // already in the foreground when the work begins.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR remains the result when no map is registered under the filename or when writing
        // throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
