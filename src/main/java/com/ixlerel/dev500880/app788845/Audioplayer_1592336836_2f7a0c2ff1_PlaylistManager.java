/*
 * Loads, expands and saves playlists as queued requests handled one at a time on an IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent picks the work
 * by intent action: LOAD reads a stored playlist with PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from string-array resources with PlaylistBuilder, and SAVE writes the
 * current playlist back to a file. The playlist in use lives in a static field that LOAD and
 * EXPAND replace on success and that other classes read or set through static accessors. Each
 * status change goes to a volatile field and to private SharedPreferences, so static helpers can
 * report progress to other components. CANCEL is handled on the main thread in onStartCommand,
 * which flags the running loader or builder so the worker sees it when its step returns.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlerel.dev500880.app788845.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app788845.Playlist.PlaylistLoader;
import com.ixlerel.dev500880.app788845.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; without its trailing dot it also names the
     * preferences file. Extras use the separate EXTRA_PREFIX.
     */
    private static final String PACKAGE_PREFIX =  "com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.";

    /**
     * Static, so it is shared by every instance and outlives a stopped service for as long as the
     * process lives. EXPAND and SAVE both work on whatever it holds when they run.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * For example, a prefix ending in "PlaylistManager." gives a preferences name ending in
     * "PlaylistManager".
     */
    private static final String PREFS_SETTINGS = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Builds an explicit intent for this service. Intents built elsewhere without the max-age
     * extra get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context,
                                          String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero: no maximum age, the stored playlist is never stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager() {
        super("Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loader work unless the service is saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }

        // Unlike the loader, a running builder is cancelled whatever the current status is.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // broadcastError leaves out a null filename, so receivers may get an ERROR
                // broadcast with no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns, so a playlist that
                    // finished loading is still discarded and not made current if a cancel
                    // arrived.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // A null playlist that was not cancelled means STALE, NOT_FOUND or
                            // ERROR_LOADING, and the status extra tells receivers which one.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expanded = null;
                    String originalPlaylistId = playlist.id;

                    // Each id must name a string-array resource, since all four are read with
                    // getStringArray below; the 0 default is not a usable id.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the flag set savePlaylist is
                    // still called and then fails with ERROR_SAVING, while an empty filename skips
                    // saving without any error.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work, so a cancel that arrived before this intent was
                    // dequeued ends the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the original id and title, and copies
                            // author, description, category and artwork below.
                            builder = new PlaylistBuilder(playlist.id, playlist.title);

                            if (builder != null) {
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                builder.artwork = playlist.artwork;
                                // addTracks takes the files array first, then titles, descriptions
                                // and track types, which differs from the order they were read in.
                                expanded = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Catches a cancel sent through onStartCommand or onDestroy while addTracks or
                    // build was running.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expanded == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast is sent and before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                localBroadcastManager.sendBroadcast(i);
                            }

                            // Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
                            // first and then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // setStatus here and again in savePlaylist keeps status at SAVING, so onDestroy
                // leaves the loader running while the file is written.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and the status
     * field records which case happened. Callers tell them apart by status, not by the return
     * value.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed load sets ERROR_LOADING, while a cancelled one leaves status at LOADING
                // for onHandleIntent to change.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;

                // Example: with the one-day default of 86,400,000 ms, a playlist saved 90,000,000
                // ms earlier has a larger age and becomes STALE; one saved 3,600,000 ms earlier is
                // FRESH.
                long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
                // A negative age means the saved time lies in the future
                if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only when it is fresh, so a stale file is never turned
                    // into a Playlist.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
     * without touching any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy
            // during the save acts on this loader.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The field is set first so broadcastError, called right after, sends the new status name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // from preferences once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. Stored values come only from saveStatus,
     * which writes enum names, so valueOf maps them back.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra is the value just set by setStatus, and null filename or playlist id extras
     * are left out rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading too. The value comes from preferences, so it shows the last
     * recorded status even when the service is no longer running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
