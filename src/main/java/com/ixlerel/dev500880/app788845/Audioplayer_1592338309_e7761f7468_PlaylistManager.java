/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks from string-array resources, SAVE writes
 * the current playlist to a file, and CANCEL flags work that is in progress. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status. A static current playlist links the
 * actions: a successful load or expansion replaces it, and expansion and saving start from it.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592338309_e7761f7468_PlaylistManager extends IntentService {
    /**
     * Playlist manager Actions
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * These action strings, like ACTION_LOAD, are compared with equals in onStartCommand and
     * onHandleIntent, so an intent with any other action falls through both without effect.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Playlist broadcast intents
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * BROADCAST_PLAYLIST_NOT_LOADED reports a load that ended without a playlist and without being
     * cancelled. BROADCAST_ERROR reports invalid input, failures and cancellations, with the
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Playlist manager extras constants
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME";
    /**
     * Extras carry the file name, the age limit in milliseconds, the four array resource ids used
     * by EXPAND, and the save flag. Broadcasts send back the playlist id and the status name.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The SharedPreferences file keeps the last status under the key "STATUS". It outlives the
     * service, so getStatus still reports the last recorded status after the service has stopped.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev500880.app788845.Audioplayer_1592338309_e7761f7468.PlaylistManager";

    /**
     * Static, so every instance of this service in the process shares it, and it stays set after
     * the service is destroyed. sendLoadBroadcast and sendExpandBroadcast replace it, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * by onStartCommand and onDestroy to cancel work in progress, hence volatile. playlistStore is
     * replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status. sendErrorBroadcast and the not-loaded broadcast
     * read it, so the outcome status must be set before either is sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate. Every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses the name passed here for its worker thread. The status starts as UNKNOWN
     * only in memory; the preferences keep whatever was last written.
     */
    public Audioplayer_1592338309_e7761f7468_PlaylistManager() {
        super("Audioplayer_1592338309_e7761f7468_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent for this service that loads the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An age of 0 turns off the check in loadPlaylist, which applies only when the limit is
        // above zero. An intent without this extra gets DEFAULT_MAX_AGE_MILLISECS instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592338309_e7761f7468_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Handle action Load. Returns null when the file is missing, stale, could not be read
     * or reading was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // The loader is stored in the field before loading, so a CANCEL handled in onStartCommand
        // can mark it CANCELLED while load() runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long loadStartTime = System.currentTimeMillis();

                // A read that reports cancelled returns null without changing status; one that
                // failed sets ERROR_LOADING.
                playlistStore.load(this, fileName);

                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Reading was cancelled or did not succeed
                    return null;
                }

                // Age of the stored data, measured from the moment this load started. A timestamp
                // later than that start gives a negative value, which the next check also treats
                // as stale.
                long elapsedMillisecs = loadStartTime - playlistStore.timestamp;

                // Example: with the one-day limit of 86400000 and data stamped 90000000 ms before
                // the load started, elapsed exceeds the limit and STALE is returned. With a limit
                // of 0 the data is never stale.
                if (maxAgeMillisecs > 0L && (elapsedMillisecs < 0L || elapsedMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // Build the playlist from the loaded data.
                    Playlist playlist = playlistStore.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation, broadcasts it and makes it current.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first. That order is what lets NOT_FOUND be told apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service see the
     * last recorded state. A missing key yields UNKNOWN. The stored name goes back through
     * valueOf, which needs the exact constant name that persistStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * Static and free of side effects, so the static final constants above can call it during
     * class initialisation.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev500880.app788845.Audioplayer_1592338309_e7761f7468.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist
     * @param playlist to save
     * @param fileName destination file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, is rejected with ERROR_SAVING and an
        // error broadcast before any file is written. A SAVE with no current playlist ends this
        // way.
        boolean validPlaylist = playlist != null;

        if (!validPlaylist ||
                fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            // SAVING is set before the loader field is replaced, so onDestroy, which checks the
            // status, leaves this save running instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);

            // The save goes through a new loader wrapping the playlist. This loader also becomes
            // the one that a CANCEL in onStartCommand marks.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName, null);
                }
            }
        }
    }

    /**
     * Set the status in the manager and keep it saved in the shared preferences
     *
     * @param playlistStatus to set
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // Updating the field and the preferences together keeps the in-process value and what
        // getStatus reads in agreement.
        status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    /**
     * Sent only after save() returns without an IOException. It carries the file name but no
     * status or playlist id.
     */
    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // If the preferences or the editor are missing, persisting is skipped silently; the
        // in-memory status is already set by then.
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putString(key, playlistStatus.name());
        // commit() blocks until the preferences are written. Its callers all run inside
        // onHandleIntent on the worker thread.
        editor.commit();
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status first. The file name
        // and playlist id are added only when non-null, so receivers must allow for either being
        // absent.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns TRUE if Playlist manager is expanding
     *
     * @param contextWrapper app context
     * @return TRUE if expanding or FALSE
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Returns TRUE if Playlist manager is loading or expanding
     *
     * @param contextWrapper app context
     * @return TRUE if loading or expanding or FALSE
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus statusNow = getStatus(contextWrapper);
        return statusNow.equals(PlaylistStatus.LOADING) ||
            statusNow.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Returns TRUE if Playlist manager is saving or expanding
     *
     * @param contextWrapper app context
     * @return TRUE if saving or expanding or FALSE
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus statusNow = getStatus(contextWrapper);
        return statusNow.equals(PlaylistStatus.SAVING) ||
                statusNow.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class goes through this
        // local manager, so the broadcasts stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress can finish.
        // Otherwise a pending or running loader is cancelled by setting its state directly.
        if (!this.status.equals(PlaylistStatus.SAVING) && this.playlistStore != null) {
            if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Null and empty file names are both rejected before any load is attempted.
                boolean validFilename = (filename != null && !"".equals(filename));

                if (!validFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // && binds tighter than ||, so this is true when the service flag is set or
                    // when either the loader or the expander reports cancelled. A cancel wins over
                    // a loaded playlist: AudioService may already have it, but it is neither
                    // broadcast nor made current.
                    boolean wasCancelled = cancelled || (playlistStore != null) && playlistStore.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled();

                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast load event
                            sendLoadBroadcast(filename, playlist);
                        } else {
                            // Receivers learn the reason from EXTRA_STATUS: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the currentPlaylist if available based on the resource files passed
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a LOAD or an earlier
                // EXPAND must have set it. Its id is kept for the error broadcasts below.
                Playlist playlistNow = getCurrentPlaylist();
                final String playlistNowId = playlistNow != null ? playlistNow.id : null;

                Playlist expandedPlaylist = null;
                boolean validPlaylist = playlistNow != null;

                if (validPlaylist) {
                    // Each id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws NotFoundException for an id that does not resolve, so callers must
                    // supply all four ids.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID , 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a file name that is not empty. A
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The label lets each break below jump past the whole if/else with
                    // expandedPlaylist still null. The checks after it then report
                    // ERROR_EXPANDING.
                    expansion:
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistNow.id);
                        return;
                    } else {
                        // Expand the original playlist
                        if (playlistNow == null) {
                            break expansion;
                        }

                        Resources res = getResources();

                        if (res == null) {
                            break expansion;
                        }

                        playlistExpander = new Playlist.PlaylistBuilder(playlistNow.id, playlistNow.title);

                        if (playlistExpander == null) {
                            break expansion;
                        }

                        String[] trackFiles = res.getStringArray(files_res_id);
                        String[] trackTitles = res.getStringArray(titles_res_id);
                        String[] trackDescriptions = res.getStringArray(descriptions_res_id);
                        String[] trackTypes = res.getStringArray(track_types_res_id);

                        // Bring metadata over from original playlist before expanding
                        playlistExpander.author = playlistNow.author;
                        playlistExpander.artwork = playlistNow.artwork;
                        playlistExpander.description = playlistNow.description;
                        playlistExpander.category = playlistNow.category;

                        // Add the tracks from the resources and build the expanded playlist
                        expandedPlaylist = playlistExpander
                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                    }

                    // The builder's own flag is checked after build. A cancel that reached it
                    // during addTracks or build is reported as CANCELLED_EXPANDING even if a
                    // playlist came back.
                    boolean expansionCancelled = (playlistExpander != null) && playlistExpander.isCancelled();

                    if (expansionCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistNowId);
                    } else if (expandedPlaylist != null) {
                        // Order matters here. AudioService is told first, then sendExpandBroadcast
                        // makes the expanded playlist current, and only then is it saved. When
                        // saving is requested, the status therefore ends as SAVED or ERROR_SAVING
                        // rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        sendExpandBroadcast(
                                expandedPlaylist
                        );

                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistNowId);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the currentPlaylist under the file name passed
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again before writing. It saves whichever playlist is
                // current when this intent is handled, not when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent waits in the queue behind earlier work. Setting the cancel flags here
            // is what lets them reach a load or an expansion that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id stops the service, which leads to onDestroy and
                // its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLoadBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist gets the playlist that was just loaded.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendExpandBroadcast(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as sendLoadBroadcast: the expanded playlist becomes current before
            // receivers hear of it, and only its id is sent.
            setCurrentPlaylist(expandedPlaylist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }
}
