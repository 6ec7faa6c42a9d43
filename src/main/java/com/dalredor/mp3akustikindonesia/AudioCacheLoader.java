/*
 * Loads one saved audio cache map on the service's worker thread and reports the outcome by local
 * broadcast. The map is read from the app's private file named by the FILENAME extra and handed to
 * AudioCacheService under that same name. The result word ends the broadcast action, so receivers
 * tell LOADED, FILE_NOT_FOUND and ERROR apart by action alone, while MERGE_AND_DELETE is passed
 * through unchanged.
 */
package com.dalredor.mp3akustikindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file, registers its map with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);
        broadcast.putExtra("com.dalredor.mp3akustikindonesia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
