package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks one key of a cache map as downloaded at a given path, then runs save for the whole
 * cache file. The outcome is reported as a CANCELLED, SAVED or ERROR local broadcast with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";

    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copying the extras lets receivers tell which request the broadcast belongs to.
     */
    private void sendCancelled(final Intent intent) {
        Intent local = new Intent();
        local.setAction(AudioCacheUpdater.class.getName() + ".broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            local.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(local);
    }

    private void sendError(final Intent intent) {
        Intent local = new Intent();
        local.setAction(AudioCacheUpdater.class.getName() + ".broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            local.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(local);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel();
            this.cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every exit of this block still runs the foreground cleanup below
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does work. Any other action skips to the foreground cleanup and
            // sends no broadcast.
            if ("com.ixlerel.dev500880.app788845.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String audioCacheFileID = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.AUDIO_CACHE_FILENAME");
                // The file ID, key and path must each be non-empty. The first one that is missing
                // sends ERROR and ends the request.
                if (audioCacheFileID == null || audioCacheFileID.length() <= 0) {
                    sendError(intent);
                    break handle;
                }
                final String key = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendError(intent);
                    break handle;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendError(intent);
                    break handle;
                }
                final AudioCacheMap map = new AudioCacheMap();
                // The worker keeps its own reference to each task, because onDestroy clears the
                // field.
                CacheTask task = new CancelSignal();
                cacheTask = task;
                try {
                    // Load runs before the item is changed. Cancelling during it sends CANCELLED
                    // and writes nothing.
                    map.load(this, audioCacheFileID, task);
                    if (task.isCancelled()) {
                        sendCancelled(intent);
                        this.cacheTask = null;
                        break handle;
                    }
                    this.cacheTask = null;
                } catch (FileNotFoundException e) {
                    // a missing cache file is not treated as an error
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    this.cacheTask = null;
                    break handle;
                }
                // Reached both after load returns normally and when the cache file is missing.
                map.setPath(key, path);
                // The path is set first, then the complete flag, then the DOWNLOADED status.
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (audioCacheFileID != null && audioCacheFileID.length() > 0) {
                    task = new CancelSignal();
                    this.cacheTask = task;
                    try {
                        map.save(this, audioCacheFileID, task);
                        // If cancelled during save, CANCELLED is sent and the final ERROR is
                        // skipped.
                        if (task.isCancelled()) {
                            sendCancelled(intent);
                            break handle;
                        }
                        this.cacheTask = null;
                        Intent local = new Intent();
                        local.setAction(AudioCacheUpdater.class.getName() + ".broadcast.SAVED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            local.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(local);
                        // Skips the ERROR below, so only an IOException from save reaches it.
                        break handle;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when save threw an IOException.
                sendError(intent);
            } else if ("com.ixlerel.dev500880.app788845.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        // Runs on every exit from the labelled block.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From API 26, every non-null start enters foreground, including CANCEL starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // Cancels immediately on the main thread. The queued copy of this intent is
                // ignored by onHandleIntent, and requests queued behind the current one still run.
                if (action.equals("com.ixlerel.dev500880.app788845.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
