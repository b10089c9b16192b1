/*
 * IntentService that handles one cache-load request at a time on its worker thread. The FILENAME
 * extra names the cache file, and a fresh AudioCacheMap is filled from it under a new cancel
 * signal. The outcome becomes the last part of the broadcast action. The signal sits in cacheTask
 * while the load runs, so onDestroy can stop it.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file per queued intent on the worker thread and registers its map with
 * AudioCacheService.putCacheMap. Each request ends in a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR and carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private CacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load still running when the service is torn down.
        if (this.cacheTask != null) {
            this.cacheTask.cancel();
            this.cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap();
        // Stored in cacheTask before loading, so onDestroy, on the main thread, cancels the same
        // signal that load checks between entries.
        final CacheTask task = new CancelSignal();
        cacheTask = task;
        String result;
        try {
            map.load(this, filename, task);
            // A cancelled load may be partial, so it is not registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing cache file, for example on first run, is reported apart from a read or
            // parse error.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Cleared before the broadcast, so onDestroy no longer cancels a task that has finished.
        cacheTask = null;
        Intent local = new Intent();
        // Example: a finished load sends the action
        // "com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.LOADED".
        local.setAction(AudioCacheLoader.class.getName() + ".broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file the result is for.
        local.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(local);
    }
}
