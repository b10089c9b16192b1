/*
 * Runs file download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts (downloading, progress, downloaded, cancelled, error), each
 * carrying a copy of the request's extras. onStartCommand runs on the main thread before a request
 * is queued, so it can flag a cancel for the download currently named by fromUri and timestamp
 * while the worker is busy. The volatile fields are how the two threads share that flag.
 * downloadFile resolves the target file, holds a wifi lock and hands the transfer to UrlDownloader
 * with a ProgressListener whose onProgress return value passes the cancel on.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every status broadcast goes through it, so only receivers in this app's
     * process get them.
     */
    LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;
    /**
     * fromUri and timestamp identify the download now running, so onStartCommand can check whether
     * a cancel request targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; the main thread sets its cancelled flag to stop the transfer in
     * progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Flags both the service and the listener so a transfer still running sees the cancel on
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was acted on in onStartCommand; its queued copy is no download request.
        if ("com.ixlerel.dev500880.app788845.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to the download it matched, not to the requests queued after it.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
        // A missing timestamp reads as 0, which makes any cancel timestamp count as valid for this
        // download.
        timestamp = intent.getLongExtra("com.ixlerel.dev500880.app788845.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.ACCEPT_HEADER");
        // Without the extra, an existing target file is downloaded again and replaced.
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.OVERWRITE", true);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev500880.app788845.extra.UNACCEPTABLE_MIME_TYPES");

        // A request without a source URI or target path gets an error broadcast and no download.
        if ((fromUri == null) || (toPath == null)) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked first because a cancelled transfer can still come back with a
            // file; a null file without a cancel means downloadFile has already broadcast the
            // error.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (toFile != null) {
                final Intent messageIntent = new Intent();
                messageIntent.setAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.DOWNLOADED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    messageIntent.putExtras(intent.getExtras());
                }
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(messageIntent);
            }
        }
    }

    /**
     * The CANCEL intent is still handed to super below and queued, which is why onHandleIntent
     * ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null)
                    && action.equals("com.ixlerel.dev500880.app788845.FileDownloader.action.CANCEL")) {
                final String messageFromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
                final long messageTimestamp = intent.getLongExtra("com.ixlerel.dev500880.app788845.extra.TIMESTAMP", 0);
                // If either timestamp is 0 no age check applies; otherwise the cancel must not be
                // older than the running download. Example: running download stamped 1000, a
                // cancel stamped 900 is ignored, one stamped 1000 or 1200 applies.
                boolean isMessageTimestampValid = (messageTimestamp == 0) || (timestamp == 0) || (messageTimestamp >= timestamp);
                // A cancel without a URI stops whatever is running; one with a URI must match the
                // running download exactly and be non-empty.
                if ((messageFromUri == null)
                        || ((messageFromUri.length() > 0)
                        && messageFromUri.equals(fromUri)
                        && isMessageTimestampValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // send broadcast
                    sendCancelled(fromUri, intent);
                }
            }
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    // holds a wifi lock while downloading; returns null on error
    private File downloadFile(@Nullable final String fromUri, @Nullable final String toPath, @Nullable final String acceptHeader, @Nullable final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {

        if ((fromUri != null) && (toPath != null)) {
            File toFile = new File(toPath);
            // For a directory the filename is guessed from the URL alone, with no content
            // disposition or MIME type; for example a URL ending in /track.mp3 gives track.mp3
            // inside that directory.
            if (toFile.isDirectory()) {
                // toFile is the path to the save directory
                final String contentDisposition = null;
                final String mimeType = null;
                String filename = URLUtil.guessFileName(fromUri, contentDisposition, mimeType);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // Keeping an existing file skips the download and its downloading broadcast, but the
            // caller still broadcasts it as downloaded.
            if (!overwrite && toFile.exists()) {
                // done
                return toFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the wifi radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally undoes the
                    // acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final Intent messageIntent = new Intent();
                messageIntent.setAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.DOWNLOADING");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    messageIntent.putExtras(originalIntent.getExtras());
                }
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(messageIntent);

                // Each download gets its own listener holding a copy of the request intent, so
                // progress broadcasts carry that request's extras.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                // Blocks the worker thread until the transfer ends, is cancelled through the
                // listener, or throws.
                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs on every exit path, including the successful return and the error path.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        final Intent messageIntent = new Intent();
        messageIntent.setAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((originalIntent != null) && (originalIntent.getExtras() != null)) {
            messageIntent.putExtras(originalIntent.getExtras());
        }
        messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void sendError(final String fromUri, final String errorMessage, Intent originalIntent) {
        final Intent messageIntent = new Intent();
        messageIntent.setAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((originalIntent != null) && (originalIntent.getExtras() != null)) {
            messageIntent.putExtras(originalIntent.getExtras());
        }
        messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Progress state for one download: its URI, the total size reported by UrlDownloader, and a
     * cancel flag written from the main thread.
     */
    final class ProgressListener implements UrlDownloader.Listener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getChunkSize() {
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            // After a cancel no more progress broadcasts are sent, and returning true reports the
            // cancel to the downloader.
            if (!cancelled) {
                final Intent messageIntent = new Intent();
                messageIntent.setAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.PROGRESS");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    messageIntent.putExtras(originalIntent.getExtras());
                }
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.PROGRESS_BYTES", transferredBytes);
                messageIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(messageIntent);
            }
            return cancelled;
        }
    }
}
