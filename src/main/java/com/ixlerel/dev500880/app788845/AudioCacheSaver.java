package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Runs one cache save per queued intent on the worker thread. Each request ends in a local
 * broadcast whose action ends in CANCELLED, SAVED or ERROR and carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";

    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // Cancels a save still running when the service is torn down.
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
        final String cacheFileID = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileID);
        // A missing map or a null or empty ID sends ERROR without saving.
        if (map != null && cacheFileID != null && cacheFileID.length() > 0) {
            // The main thread reads this field in onStartCommand, so a CANCEL arriving during
            // save signals this request's task. The worker keeps its own reference, because
            // onDestroy clears the field.
            final CacheTask task = new CancelSignal();
            cacheTask = task;
            try {
                map.save(this, cacheFileID, task);
                // A normal return from save counts as CANCELLED if the signal was set
                // meanwhile, and as SAVED otherwise.
                if (task.isCancelled()) {
                    Intent local = new Intent();
                    local.setAction(AudioCacheSaver.class.getName() + ".broadcast.CANCELLED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        local.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(local);
                } else {
                    Intent local = new Intent();
                    local.setAction(AudioCacheSaver.class.getName() + ".broadcast.SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        local.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(local);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Intent local = new Intent();
                local.setAction(AudioCacheSaver.class.getName() + ".broadcast.ERROR");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    local.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(local);
            }
        } else {
            Intent local = new Intent();
            local.setAction(AudioCacheSaver.class.getName() + ".broadcast.ERROR");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            if ((intent != null) && (intent.getExtras() != null)) {
                local.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(local);
        }
        // Leaves foreground after every request so the notification does not outlast the work.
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
                // CANCEL is acted on here, on the main thread, because queued intents only reach
                // the worker one at a time after the current save. It cancels that save
                // only; requests queued behind it still run and report.
                if (action.equals("com.ixlerel.dev500880.app788845.AudioCacheSaver.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
