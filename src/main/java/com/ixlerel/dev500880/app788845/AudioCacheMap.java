/*
 * Thread-shared table from download URL to CacheItem that tracks each audio download's state,
 * progress, completeness and file name. It is saved as a JSON object keyed by URL. The setters go
 * through entry, which creates entries on demand. setPath and merge hand any file an entry stops
 * using to deleteUnused, which removes it with a FileDeleteTask and reports to deleteListener.
 * Readers get copies, through getItem and snapshot, so callers never hold the live entries.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries by URL. save writes them to a cache file in the app's files dir
 * and load reads them back; the audio files themselves are kept in getDirectory(). The service
 * changes a map on the main thread while a helper service may write it on its worker thread, so
 * every access to the entries is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Stands for "no map"; AudioCacheService never keeps it as its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's monitor: every read and write of it happens in a synchronized
     * method or block.
     */
    private final Map<String, CacheItem> items;
    /**
     * Told when the map deletes a file that an entry no longer uses.
     */
    DeleteListener deleteListener;
    /**
     * Told when setStatus changes an entry's state.
     */
    CacheHandle.StatusCallback statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        items = new HashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache directory on external storage (what Context.getExternalCacheDir gives),
     * under "audio".
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * A new path in the cache directory for a download of url. The name starts with the time, so
     * a download never lands on an older file.
     */
    public String getTempPath(String url) {
        // Example: at 1,000,000 ms the base-36 prefix is "lfls", giving "lfls_song.mp3" when
        // URLUtil.guessFileName gives "song.mp3".
        String name = Long.toString(System.currentTimeMillis(), 36) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * True when url's file was downloaded completely; whether it still exists is not checked.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of url's entry, so later changes do not show in it; CacheItem.empty() for a URL that
     * is not tracked.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The file name of a tracked URL; any other key is taken as a path or file name and its last
     * part is returned.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // Example: an untracked "/sdcard/a/b.mp3" gives "b.mp3". A null key gives the empty
        // string, so getFilePath then yields the directory itself.
        return (key != null) ? new File(key).getName() : "";
    }

    /**
     * The path in the cache directory of a tracked URL's file, or of a file name (such as
     * CacheItem.fileName).
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /**
     * Sets url's state, adding the entry if needed, and tells statusListener when it changed.
     */
    public synchronized void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = entry(url);
        // item is null only for a null URL, which is ignored. Setting the same state again does
        // not call the listener.
        if ((item != null) && (item.state != status)) {
            item.state = status;
            if (statusListener != null) {
                // Called while this map's lock is held, so the listener must not wait on another
                // thread that needs this map.
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setStatusWithProgress(String url, int progress, CacheItem.CacheState status) {
        // Progress is set first, so a listener told of the new state already sees the new progress
        // through getItem.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = entry(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setComplete(String url, boolean complete) {
        CacheItem item = entry(url);
        if (item != null) {
            item.downloaded = complete;
        }
    }

    /**
     * Points url's entry at the file at path (kept by name, in the cache directory). A complete
     * file the entry held before is deleted.
     */
    public synchronized void setPath(String url, String path) {
        CacheItem item = entry(url);
        if (item != null) {
            // The copy keeps the old file name and completeness for deleteUnused after the name
            // changes in place.
            CacheItem old = item.copy();
            // Only the last part of path is kept, and getFilePath rebuilds it inside
            // getDirectory(). The file is therefore expected to sit in that directory.
            item.fileName = new File(path).getName();
            deleteUnused(url, old, item);
        }
    }

    /**
     * Adds other's entries. Where both maps hold a URL, other's entry wins unless only this one's
     * file is complete; the complete file of the entry that lost is deleted unless both share it.
     */
    public void merge(AudioCacheMap other) {
        // Other's entries are copied before this lock is taken, so the two maps' locks are never
        // held together.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                String url = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(url);
                // Example: here a complete entry with a.mp3, there an incomplete one with b.mp3,
                // and this entry stays. If both are complete with different files, theirs is put
                // and a.mp3 is deleted.
                if ((mine != null) && mine.downloaded && !theirs.downloaded) {
                    continue;
                }
                // The stored entry is a copy from snapshot, so the two maps share no CacheItem
                // objects.
                items.put(url, theirs);
                if (mine != null) {
                    deleteUnused(url, mine, theirs);
                }
            }
        }
    }

    /**
     * Writes the entries to the file filename in the app's files dir. Returns without writing
     * when task is cancelled meanwhile.
     */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Iterates a copy, so the lock is not held while the JSON is built or the file is
            // written.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                // Each URL maps to an object with the keys state (the enum's name), file,
                // downloaded and progress, which are the four keys load reads back.
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("file", item.fileName).put("downloaded", item.downloaded).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces an older file of the same name rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the entries of the file filename in the app's files dir into this map. Throws
     * FileNotFoundException when there is no such file, and stops early when task is cancelled.
     */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is gathered in memory first, since JSONObject parses from a complete
            // string.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Cancellation is checked before each URL, and entries already put stay in the map.
            for (Iterator<String> urls = json.keys(); urls.hasNext() && !task.isCancelled(); ) {
                String url = urls.next();
                JSONObject saved = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // turned into an IOException below, like a JSON error.
                item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
                item.fileName = saved.getString("file");
                item.downloaded = saved.getBoolean("downloaded");
                item.progress = saved.getInt("progress");
                // Each put takes the lock only briefly, so other threads can use the map between
                // entries while it loads.
                synchronized (this) {
                    items.put(url, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Each entry is copied, so changes after the call do not show in the result.
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * url's entry, added when missing; null for a null URL.
     */
    private CacheItem entry(String url) {
        if (url == null) {
            return null;
        }
        // Reached only from the synchronized setters, so the lock is already held here.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Deletes old's complete file, if it is there, when kept uses another one, and tells
     * deleteListener how that went.
     */
    private void deleteUnused(final String url, CacheItem old, CacheItem kept) {
        final String path = new File(getDirectory(), old.fileName).getAbsolutePath();
        // Nothing is deleted for an incomplete download, an entry with an empty file name, a file
        // the kept entry still uses, or a file already gone.
        if (!old.downloaded || old.fileName.isEmpty() || old.fileName.equals(kept.fileName) || !new File(path).exists()) {
            return;
        }
        // The listener is read now, so a later change of deleteListener does not redirect this
        // result.
        final DeleteListener listener = deleteListener;
        // The file is removed by a FileDeleteTask started with its path, and the callback passes
        // on the URL, the path and the result.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean result) {
                if (listener != null) {
                    listener.onDeleted(url, path, result);
                }
            }
        }).execute(path);
    }
}
