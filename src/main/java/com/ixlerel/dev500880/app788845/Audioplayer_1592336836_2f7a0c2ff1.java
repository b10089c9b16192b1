/*
 * Drives a screen for one audio playlist. It builds the playlist or loads it, shows it in a list,
 * binds to the playback service and the download cache service, and keeps the control panel in
 * step with playback: play and pause buttons, seek bar, times, title, and shuffle and repeat
 * indicators. Commands go to the audio service as intents, and state comes back through the
 * service binding and through local broadcasts handled by the inner receivers. Loading and
 * expanding the playlist run in a separate manager service that reports by broadcast; the activity
 * then takes the manager's current playlist and hands it to the audio service. Bindings and
 * receivers are created in onStart and released in onStop, and a background task reconciles each
 * track's cache record with the files on disk and with what is playing.
 */
package com.ixlerel.dev500880.app788845;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the panel buttons and its own row click and row
 * context menu listener for the playlist adapter. Row taps arrive in onTrackSelected and long
 * presses in onCreateTrackMenu, and both index into the same playlist field the adapter displays.
 */
public class Audioplayer_1592336836_2f7a0c2ff1 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /* Member variables */

    private static boolean defaultTrue = true;

    /**
     * Shared by all instances of this screen; it is consulted only by isParentReachable, with the
     * key "material".
     */
    private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

    /**
     * Set when the playback service binds and cleared in onDestroy. It stays null until
     * onServiceConnected runs, so nearly every caller checks it for null first.
     */
    private AudioService audioService;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new notice replaces the text of the
     * toast already on screen rather than queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Background colour of the music control panel, taken from the toolbar swatch whenever
     * onToolbarSwatchReady reports one other than -1.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate looks up the default app name resource; share text falls back to the app
     * name through this ID.
     */
    int appNameResId = -1;
    /**
     * Tint for the playback controls, times and title, and for the shuffle and repeat indicators
     * when they show an active mode. It starts as translucent white and is replaced by
     * applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when they show their off mode; applyThemeColors derives it from
     * the active colour and the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bindService call still in flight, so onStart does not bind a second
     * time before the first connection arrives. onStop unbinds when either flag is set, then
     * clears both.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Each receiver reference is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, which keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches for the track context menu. Each one is checked when the menu is built and
     * again when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is forced into the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * The list starts at the row saved in the per-activity preferences; see restoreListPosition
     * and saveListPosition.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand. It chooses between loading or expanding through the manager and building straight
     * from resources, and it controls whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in the cache connection callbacks and cleared in onStop after unbinding; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHelper;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Asks for the first track to start once both a playlist and a bound service exist.
     * autoPlayIndex takes priority over it, and whichever of refreshAdapter and onServiceConnected
     * gets there first clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Started each time the cache service binds and cancelled in onStop, so at most one
     * reconciliation is tracked here at a time.
     */
    private Audioplayer_1592336836_2f7a0c2ff1.CacheStateTask cacheSyncTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * and reset to -1 by whichever of refreshAdapter and onServiceConnected first finds both a
     * playlist and the service.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * These two fields carry the context menu choice (RINGTONE_MENU, NOTIFICATION_MENU or
     * ALARM_MENU) and the track position across the asynchronous permission steps. -1 in both
     * means nothing is pending, and every path that finishes or declines a request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * The list shown on screen. It can be a different object from the one the audio service holds,
     * which is why the code compares the two with isSamePlaylist in many places instead of
     * checking for the same reference.
     */
    private Playlist playlist;

    /* State save and restore */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate. The key declared just
     * above holds the pending AudioItem as a Parcelable; the others hold strings, booleans and an
     * int scroll offset.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";

    /* Dialog IDs */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * IDs for the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time showDialog is called.
     */
    static final int INFO_WAIT_DIALOG = 3;

    /* Context menu IDs */
    private static final int RINGTONE_MENU = 1;
    /**
     * These IDs serve as context menu group IDs, with the row position as the item ID, so
     * onContextItemSelected can recover both. The first three are also passed as permission
     * request codes and come back in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;

    /**
     * Group IDs for the cache and playback actions that onContextItemSelected handles.
     * onCreateTrackMenu adds only the info, ringtone, notification, alarm and share entries.
     */
    private static final int DOWNLOAD_MENU = 11;
    private static final int DOWNLOAD_LATER_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int STREAM_MENU = 14;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_POSITION_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * Group for the track info entry. Its value must stay distinct from every other menu ID above,
     * because the group alone selects the action.
     */
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Request code for the system write-settings screen; the user's return from it arrives in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* Active Audios Panel */
    private ImageButton playButton;
    /**
     * Panel views are looked up lazily and cached. onStop clears seekBar and titleView, so both
     * are found again in the next visible period.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * needRefresh decides whether the options menu keeps its refresh item. refreshSpinning records
     * a spinner request made before that menu item existed, so onCreateOptionsMenu can replay it.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    /**
     * Null while there is no menu, or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /* Track Info Dialog */
    private String statusText;
    /**
     * The inflated body of the info dialog. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved across configuration changes and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being looked up. Non-null means the wait dialog is up; the item is
     * saved in the state bundle, and onCreate then forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * True from the moment the info dialog opens until it is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup. Cancelling the wait dialog or destroying the activity cancels it.
     */
    InfoTask trackInfoTask;
    /**
     * Written from the info receiver callback and read on the main thread, hence volatile.
     * isNewHtml compares a track URL against it.
     */
    volatile String lastInfoHtml;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * the info callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * On connect it either adopts the service's playlist, when that is the same list, or gives the
     * service this one when the service holds none. It then runs any pending auto-play and
     * refreshes the panel.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference is read from the binder's holder; the null checks that follow
            // cover a holder that returns null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updateSeekBar();

            // If this screen's list was left paused, blinking the time label shows that paused
            // state as soon as the screen reattaches.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is missing or empty is replaced with this one; a non-empty
                // list is adopted only when it is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Adopting the service's instance makes the screen and the service share
                        // one current index and one player state, so the adapter highlights what
                        // is really playing.
                        playlist = servicePlaylist;
                        // Clearing the start index and auto-play leaves playback to start only
                        // through playTrack below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // This branch runs when the playlist was ready before the service bound;
                // refreshAdapter handles the opposite order. Unlike refreshAdapter, this path
                // plays regardless of what the service is doing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons may now read their modes from the service, as the last
            // fallback when no preference or local list answers.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache data file, schedules a merge of this screen's own
     * cache file into it, and starts a CacheStateTask that reconciles the list with the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The file must be selected before the merge is scheduled and before the task below
            // reads cache records through the service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audioplayer_1592336836_2f7a0c2ff1_cache.dat");
            // A new task runs on every bind and gets this activity before execute, since
            // doInBackground reads the playlist and both services through that field.
            cacheSyncTask = new CacheStateTask();
            cacheSyncTask.activity = Audioplayer_1592336836_2f7a0c2ff1.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible while playback is
     * paused. stopBlinking halts it and leaves the label visible.
     */
    private BlinkRunnable blinker = new BlinkRunnable(
            new Runnable() {
                @Override
                public final void run() {
                    // The label may not be found yet, so a tick before setCurrentTimeText has run
                    // changes nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Refreshes the seek bar and time once a second. It reposts itself only while the service
     * reports playing, so it stops by itself after a pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int newPosition = audioService.getPosition();
                // A position of -1 means the service has none. Both branches pass the raw value to
                // the bar, but only a real position is formatted; otherwise the label shows 0:00.
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                } else {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText("0:00");
                }
                // Posting on the seek bar ties the callbacks to that view.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year) url", leaving out empty parts, and wraps the result in
     * the listening_to string. For title "Song", no album, artist "Band", year "1999" and a URL,
     * the inner text is "Song (Band, 1999) url". With no title the URL alone is used, and with a
     * null item the inserted text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The year shown is taken from the item's subtitle field.
                String year = item.subtitle;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one part is present, and commas go only
                // between parts that exist: album and year give "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL follows after a single space whenever the item has one.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs the ringtone, notification or alarm action once the external storage write permission
     * is held. If the permission is missing, it shows a rationale dialog first when the platform
     * asks for one, otherwise it requests the permission directly. The answer arrives in
     * onRequestPermissionsResult with requestCode equal to the menu ID.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int position) {
        // Stored so that the rationale dialog's listener and the permission callback both know
        // what to set and for which track.
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;

        // Here, we are checking whether the permission is already granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission with the stored code. Cancel, or any other button,
                // abandons the request and clears the pending state.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1592336836_2f7a0c2ff1.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale with back or an outside touch abandons the request in
                // the same way as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission is already granted, so the action runs now. A code other than these
                // three does nothing except clear the pending state.
                case RINGTONE_MENU:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the greatest age
     * of file it will accept. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers a full expand.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent i = new Intent("com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
        // all work on one file.
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592336836_2f7a0c2ff1_playlist.json");
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    /**
     * Called from the info task callbacks. The task state is cleared at once, and the dialog
     * switch is posted to the main thread: the wait dialog is removed, the fields are filled, and
     * the info dialog opens at its top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the wait dialog is rebuilt fresh the
                    // next time it is shown.
                    removeDialog(INFO_WAIT_DIALOG);
                    fillTrackInfo(item, info);
                    updateTrackInfoDisplay();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: the task and the item it was for.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Redraws the list rows.
     */
    void refreshTrackInfoViews() {
        // Used after cache or track state changes so each row re-reads its status.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Fills the dialog fields from the track and optional stream info. With info, the title gains
     * the stream's current song two line breaks below the track title, and the stream section
     * lists online or offline status, current and unique listeners, peak and maximum listeners,
     * and bitrate, one per line. Artist, album and year are always cleared, so onPrepareDialog
     * hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastString;
        // The comparison is by identity with the shared empty instance that onPrepareDialog passes
        // for a stream URL it does not query again.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves just the track title, with no blank lines added.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title +
                    separator +
                    separator + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcastString =
                    getString((info.status != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            separator + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                            separator + getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                            separator + getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                            separator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        // Only the title, stream text and description come from the lookup; the three sections
        // cleared here stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * In SHUFFLE mode the indicator is tinted with the active colour. Every other mode resets the
     * icon to the plain shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, stores it in the preferences,
     * updates the icon and shows the notice if one is given. The local list is shuffled first; the
     * service list is then shuffled only when its order differs from the local list, or when there
     * is no local list to compare with.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // With no service, or a service holding no list, only the local list and the stored
        // preference change.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored by its enum name under PLAYLIST_MODE; getSavedShuffleMode reads it
        // back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so a getShuffleMode call that follows sees the
                // new mode.
                ed.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the active colour. OFF and any other mode show the plain icon tinted with the inactive
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView replay = (ImageView) findViewById(R.id.indicator_repeat);
        if (replay != null) {
            switch (mode) {
                case OFF:
                    replay.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    replay.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    replay.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    replay.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    replay.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primary = ThemeUtils.getColorAttr(this,
                            R.attr.colorPrimary);
                    replay.setColorFilter(primary);
                    replay.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    replay.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    replay.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is passed to the service through its setter rather than set on its
     * playlist. It is then mirrored on the local list, the icon and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows pause while active and play otherwise. The active flag counts only while the service
     * holds this screen's playlist, so playback from another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean active) {
        // The argument is combined with isPlayingPlaylist before use; a true argument alone does
        // not show the pause button.
        active = (active && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose resolved path exists.
     * The existence check reads the disk, and CacheStateTask calls it from its background thread.
     */
    boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL never counts as new, so no stream lookup starts for it.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastInfoHtml));
    }

    /**
     * Shows an explanation first. OK opens the system screen where this package can be allowed to
     * modify system settings; on return, onActivityResult checks again and, if allowed, moves on
     * to the storage permission step with the stored code and track.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev500880.app788845"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Comparison helpers in Playlist are prepared before the identity and
                // same-playlist checks below.
                Playlist.prepareCompare();
                // Callers assign the new list to the playlist field before calling, so this check
                // compares the service's list with the new list itself.
                if (!currentPlaylist.isIdentical(playlist)) {
                    // A service holding a different playlist keeps it, and the method returns
                    // without giving the service anything.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only when the item at that index matches
                    // the service's current item. Otherwise the current item is searched in the
                    // new list, first by equality and then by URL. Example: the service list says
                    // index 2, but the service is playing an item that is not at 2; the search
                    // finds it at 4 in the new list, so 4 becomes current.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equal(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A missing item gives -1, which fails this check, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied to the new list whenever the service already held a
                // list, so rows show playing or paused correctly after a reload.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Apart from the early return, the service always receives the new list here, with its
            // start index reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String notice) {
        if (notice != null && notice.length() > 0) {
            // A notice that is null or empty shows nothing and does not create the toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notice);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour was given; the active colour then comes from the toolbar theme's primary
     * text colour, when the theme attribute resolves. The inactive colour comes from the theme's
     * secondary text colour, or equals the active colour when there is no toolbar theme.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int currentTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, currentTheme));
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }
        // Without a toolbar theme, both tints end up equal, so the shuffle and repeat indicators
        // look the same whether on or off.
        inactiveColor = activeColor;
        int currentTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, currentTheme),
                    activeColor);
        }

        // Controls and times take the active colour. Shuffle and repeat start with the inactive
        // colour until updateShuffleIcon and updateRepeatIcon tint them for their modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sends the chosen track, its playlist folder and the sound type to SetRingtoneService, which
     * does the work and reports by broadcast. It refuses, with a toast, when external storage is
     * not mounted, when the position is not a valid track, for live streams, and for ringtones on
     * a device without telephony.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                // An out-of-range position, including the -1 left when the pending state was
                // cleared, yields no item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds can
                    // still be set on devices without telephony.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item itself goes in the intent, so the service does not depend on this
                    // screen's playlist once started.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ixlerel.dev500880.app788845.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.ixlerel.dev500880.app788845.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the position as current in the local list, gives the service this list and sends a
     * play intent with the track index. If the service is not bound yet, it binds with the same
     * intent and returns; onServiceConnected then refreshes the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the list is handed over, so the service sees the new current
            // track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and class are taken from the bound service instance, so the intent
            // targets the same service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.ixlerel.dev500880.app788845.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar replace the title with
            // the service's current one.
            titleView = null;

            // A play intent started before binding completes still reaches the service through
            // startService; binding only gives the panel its reference.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only the three types used by
     * setRingtoneOrSound are accepted.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeResId);
    }

    /**
     * statusText is recorded even when the view is missing, so it is still saved in
     * onSaveInstanceState and compared with the no_track string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Seeds the manager with an empty automatic playlist carrying the current shuffle and repeat
     * modes, then asks it to expand the four track resource arrays and save the result to the
     * playlist file. Completion arrives as PLAYLIST_EXPANDED, which hides the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.class);
        // The builder's name and playlist ID match those used in onCreate, so an expanded list can
        // be recognised as the same playlist as a list built from resources.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audioplayer_1592336836_2f7a0c2ff1/playlist_1";
        pb.playlistType = Playlist.PlaylistType.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();
        Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.setCurrentPlaylist(pb.build());
        // The four arrays are passed by resource ID; the manager reads them itself.
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files
        );
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1592336836_2f7a0c2ff1_track_titles
        );
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1592336836_2f7a0c2ff1_track_descriptions
        );
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types
        );
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592336836_2f7a0c2ff1_playlist.json"
        );
        // Asks the manager to save once expansion ends, so a later onRestart or onCreate can load
        // the file instead of expanding again.
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // If the menu does not exist yet, the spinner request is remembered and replayed in
        // onCreateOptionsMenu.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise gives the current playlist to the existing one,
     * then scrolls back to the saved row. Once both the playlist and the service exist it consumes
     * any pending auto-play, but only when the service is not busy with this same list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter calls back into this activity for row clicks and context menus, through the
        // two listener arguments.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this,
                            playlist, R.layout.audio_list_row_audioplayer_1592336836_2f7a0c2ff1)
            );
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolling is restored on every refresh, so each playlist load or expand returns the list
        // to the saved row.
        restoreListPosition();
        // Auto-play needs both a playlist and the service. If either is missing the request stays
        // pending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayIndex >= 0) {
            boolean startPlayback;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||: preparing || stopped || (paused && !samePlaylist).
            // Preparing and an idle, stopped service always play. A service paused on another
            // playlist also plays. A service paused on this same playlist does not, so its paused
            // position is kept.
            startPlayback = audioService.isPreparing() ||
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    audioService.isPaused() && !samePlaylist;
            if (startPlayback) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean startPlayback;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            startPlayback = audioService.isPreparing() ||
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    audioService.isPaused() && !samePlaylist;
            if (startPlayback) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences with a fixed name, separate from the per-activity preferences used for the list
     * position; shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev500880.app788845.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: stored preference, then local list, then service, then OFF. Because the
     * stored read defaults to OFF's name, the stored value answers whenever getSharedPreferences
     * returns an object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL both as the stored default and as the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            ));
        } else {
            return null;
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        } else {
            return null;
        }
    }

    /**
     * Reads the first fully visible row stored by saveListPosition; a missing key scrolls to row
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0. The player state and
     * current index are stored alongside it, and in this class only listIndex is read back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only rows that are fully visible count, so a row cut off at the top is not the one
            // restored.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    // The current index can be -1 when no track is current; it is stored as it is.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar if it was cleared, so this also works when a stop broadcast arrives
     * before updateSeekBar has run.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The check that this screen's list is the one the service holds. The controls, the seek
     * listener and the audio broadcasts act on playback only when it is true.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the method simply
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Starts the blink runnable that toggles the current-time label.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only the fully mounted state counts; read-only and every other state report false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
     * request in refreshSpinning, and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even with no menu, so a spinner request from before the menu existed is
     * dropped.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Rebuilds the panel from the service. When this list is playing, the bar is enabled with its
     * maximum, position, times and title, the once-a-second progressUpdater starts if the service
     * is playing, and the seek listener is attached again. Otherwise everything resets to 0:00 and
     * no_track, and blinking stops.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The maximum is the track duration in the service's units, and the same units are
            // used for positions and for seekTo.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no view is cached yet, no
                    // title has been set, or it still reads no_track, so error and status text
                    // survive a refresh.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    // A missing position (-1) resets the bar to 0 rather than passing -1 on.
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String totalText = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTimeText(totalText);
                    // Only a playing service starts the updater, which then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; it replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek. setProgress calls from the updater and the
                        // broadcasts report fromTouch as false and are ignored. While another list
                        // is playing the label still follows the drag, but nothing seeks.
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state also redraws the list, so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is filled before
     * the save intent is started.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.class);
        i.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592336836_2f7a0c2ff1_playlist.json"
        );
        Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Both icons read the modes through the preference-first fallbacks, so they match what the
     * menus and toggles use.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Does nothing when the time label was never found; otherwise it stops the toggling and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, which the adapter can report for a row no longer bound, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its feature's group ID and the row position as item ID, which
     * onContextItemSelected decodes. An invalid position adds nothing, and the ringtone entry
     * appears only on phones.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Notification and alarm entries appear on every device when enabled; ringtone needs
        // telephony as well.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(RINGTONE_MENU, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone
            );
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound
            );
        }

        if (alarmEnabled) {
            menu.add(ALARM_MENU, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound
            );
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU, position, Menu.NONE,
                    R.string.audio_context_menu_share
            );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592336836_2f7a0c2ff1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only when the access checker allows the "material" key for
     * this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return accessChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here. If the permission now holds
     * and a request is still pending, the storage step follows; otherwise the request is dropped.
     * Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both fields must still be set; a dialog cancelled earlier leaves them at -1
                    // and nothing follows.
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        requestStoragePermissionAndSet(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the panel buttons. Play gives the service this list and starts at its current
     * index, or 0 without a list. Prev and next go to the service only while it plays this list;
     * otherwise they move the local current index and redraw. Shuffle toggles between its two
     * modes, and repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service, so pressing play here
                    // takes playback over from another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev500880.app788845.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play intent in this class.
                    intent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With nothing playing from this list, the buttons only change which row is
                // current locally; a later play starts there.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reading the mode through getShuffleMode means the toggle follows the stored
                // preference first.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves to the next mode and shows a toast naming it.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                }
            }
        }
    }

    /**
     * The item ID is the track position and the group ID the action. An ID of -1 or an unknown
     * group goes to the base class; known groups return true even when nothing was done, for
     * example with no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int menu = item.getGroupId();
        switch (menu) {
            // Setting pendingItem before showDialog is required, because onPrepareDialog starts
            // the lookup from it.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(INFO_WAIT_DIALOG);
                    }
                }
                break;
            case RINGTONE_MENU:
                if (ringtoneEnabled) {
                    // Write-settings is checked first and storage permission second; either step
                    // may wait on the user, and the code and position travel through the
                    // permission fields meanwhile.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_MENU, position);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_MENU, position);
                    }
                }
                break;
            case NOTIFICATION_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_MENU, position);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_MENU, position);
                    }
                }
                break;
            case ALARM_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_MENU, position);
                    } else {
                        requestWriteSettingsAndSet(ALARM_MENU, position);
                    }
                }
                break;
            // Shares a text/plain description of the chosen track through the system chooser.
            case SHARE_MENU:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String title = buildNowPlayingText(selected);
                            // Falls back to naming the app if the built text comes out empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a remote, non-live track. When the download finishes, the cache service
            // fires a pending play intent carrying the track index, playlist ID, manager prefix,
            // title and a second pending intent that reloads the saved playlist file.
            case DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote()
                            && !track.source.isLiveStream()) {

                        // Each pending intent gets a fresh request code from IdGenerator, so one
                        // download's intents do not overwrite those created for another.
                        int playId = IdGenerator.next();

                        Playlist listForIntent = playlist;
                        String titleForIntent = track.title;
                        // The PLAY action and AudioService class are named directly here, since
                        // the service may not be bound.
                        Intent playIntent = new Intent("com.ixlerel.dev500880.app788845.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);

                        if (listForIntent != null) {
                            playIntent.putExtra(
                                    "com.ixlerel.dev500880.app788845.extra.PLAYLIST_ID",
                                    listForIntent.id);
                        }

                        playIntent.putExtra(
                                "com.ixlerel.dev500880.app788845.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.getPackagePrefix()
                        );

                        if (titleForIntent != null && !titleForIntent.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TITLE", titleForIntent);
                        }

                        // The load intent is wrapped so the receiving service can reload this
                        // screen's playlist file.
                        Intent loadIntent = Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1592336836_2f7a0c2ff1_playlist.json");
                        playIntent.putExtra(
                                "com.ixlerel.dev500880.app788845.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0
                                )
                        );
                        // Flags of 0 mean an existing pending intent with the same code and equal
                        // intent would be reused; the fresh code above avoids that.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, playPendingIntent);
                            } else {
                                Intent i = new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                i.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", track.url);
                                i.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", true);
                                i.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without playback afterwards; live streams and local tracks are
            // skipped.
            case DOWNLOAD_LATER_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote()
                            && !track.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", track.url);
                            i.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.enqueueDownload(track.url);
                        }

                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case CANCEL_DOWNLOAD_MENU:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Both entries play the track the same way as a row tap.
            case STREAM_MENU:
            case PLAY_MENU:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only on the row that is current in the list the service is playing; any
            // other row is left alone.
            case PAUSE_MENU:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_MENU:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            // For the track now playing, it seeks to 0 and clears the stored progress. For any
            // other track only the stored progress is cleared, which needs the cache service. The
            // list is redrawn only when something changed.
            case RESET_POSITION_MENU:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the track, directly through the bound service or by a
            // DELETE intent that starts it.
            case DELETE_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", track.url);
                            startService(i);
                        } else {
                            audioCacheService.deleteCachedFile(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the control panel, wires the buttons and the list, restores track-info state, reads
     * auto-play, and then either starts a playlist load or builds the list from resources.
     * Services are bound later in onStart, so a refreshAdapter run from here has no service yet,
     * and auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Audioplayer_1592336836_2f7a0c2ff1_activity_title);
        // The stub is inflated at runtime; if inflation yields nothing the placeholder is hidden.
        ViewStub audioPanel = (ViewStub) findViewById(R.id.music_controls);
        if (audioPanel != null) {
            audioPanel.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps whatever id its own layout gives it.
            audioPanel.setInflatedId(View.NO_ID);
            View inflatedStub = audioPanel.inflate();
            if (inflatedStub == null) {
                audioPanel.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must provide the recycler; later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallbacks use it to name the app.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        /* Restore the track info state */
        if (savedInstanceState != null) {
            // These fields restore the info dialog and the refresh state saved in
            // onSaveInstanceState; the managed dialog itself is restored by the platform.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastInfoHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means a lookup was in progress; below it forces a fresh
            // playlist load.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            // The saved title text is shown again at once, before any service state arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPINNING);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Only an explicit extra requests auto-play; the pending first-track flag is always
            // cleared here.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded from its file and
        // gets the refresh item, while a fixed list is built at once from the four resource
        // arrays. When a load is in progress, the flags are recomputed only on a fresh start, the
        // spinner shows if the manager is expanding, and the result arrives by broadcast.
        if (!Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types,
                    R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A track-info dialog that is showing or pending forces a reload (maximum age 0).
                // Otherwise a playlist file up to a day old is acceptable.
                loadPlaylistIfStale((showingTrackInfo || gettingTrackInfo) ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list needs no manager: it is built here and shown immediately.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audioplayer_1592336836_2f7a0c2ff1/playlist_1";
                pb = pb.fromResources(this,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_titles,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_descriptions,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types);
                pb.playlistType = Playlist.PlaylistType.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, since there is no playlist
                // or service yet to ask.
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.playlistId = getClass().getName();
                playlist = pb.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept, so only a fresh start recomputes them.
            if (savedInstanceState == null) {
                boolean autoPlaylist = Playlist.isExpandable(this,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files);
                playlistExpandable = autoPlaylist;
                needRefresh = autoPlaylist;
            }
            if (Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loaded again in onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display comes from the window service; its rotation is stored in
        // lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies the theme's colours now; onToolbarSwatchReady may apply a toolbar colour later.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once. The info dialog inflates its own view and clears
     * showingTrackInfo when closed. The wait dialog is an indeterminate progress dialog whose
     * cancel stops the running lookup.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case INFO_WAIT_DIALOG:
                // Cancelling the wait dialog clears the pending item, so the state bundle no
                // longer records a lookup in progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(INFO_WAIT_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The refresh item exists only for expandable lists. A spinner requested before the menu
     * existed is replayed now that the item exists. The base class's three-argument variant
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Obtain reference to refresh item in menu
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Shuffle items, repeat items with no playlist, and unknown
     * IDs fall through to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSpecialEvent = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isSpecialEvent = true;
                break;
            // The row position is saved first because expanding ends in refreshAdapter, which
            // scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isSpecialEvent = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isSpecialEvent = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isSpecialEvent = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isSpecialEvent = true;
                }
                break;
            // Prefers the service's current title and URL. Without a service track it describes
            // the local current item, and with neither it names the app.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                isSpecialEvent = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                isSpecialEvent = true;
                break;
            default:
                break;
        }

        return isSpecialEvent || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides its heading, rule and text when the field
     * is empty. For the wait dialog, starts the lookup that fits the track: live streams query
     * their status page once per URL, local assets read the asset file, and other tracks fetch
     * their URL. Every path ends in showTrackInfo or closes the wait dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    String titleText = (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    title.setText(titleText);
                }

                // Show artist if available
                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (head != null)
                        head.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null)
                        head.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (body != null)
                        body.setVisibility(View.GONE);
                }

                // Show album if available
                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                body = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (head != null)
                        head.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null)
                        head.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (body != null)
                        body.setVisibility(View.GONE);
                }

                // Show year if available
                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                body = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (head != null)
                        head.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null)
                        head.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (body != null)
                        body.setVisibility(View.GONE);
                }

                // Show stream info if available
                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (head != null)
                        head.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoShoutcast);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null)
                        head.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (body != null)
                        body.setVisibility(View.GONE);
                }

                // Show description if available
                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                body = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (head != null)
                        head.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoDescription);
                        body.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling sooner would be limited by the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null)
                        head.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (body != null)
                        body.setVisibility(View.GONE);
                }
            }
        } else if (id == INFO_WAIT_DIALOG) {
            // Read into a final local, so the callbacks below keep the item even if the field is
            // cleared.
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    // A stream URL equal to lastInfoHtml is not queried again; the dialog opens
                    // straight away with an empty stream section.
                    if (isNewHtml(track.url)) {
                        pendingItem = track;
                        URLInfoReceiver receiver = new URLInfoReceiver() {
                            @Override
                            public void onInfoReceived(ShoutcastInfo info) {
                                // A server without a readable status page is not asked again.
                                if (info == null) {
                                    lastInfoHtml = track.url;
                                }
                                showTrackInfo(track, info);
                            }
                        };
                        // The task is stored before it starts, so the wait dialog's cancel can
                        // stop it.
                        UrlInfoTask infoTask = new UrlInfoTask(receiver);
                        trackInfoTask = infoTask;
                        infoTask.execute(track.url);
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = track;
                URLInfoReceiver receiver = new URLInfoReceiver() {
                    @Override
                    public void onInfoReceived(ShoutcastInfo info) {
                        showTrackInfo(track, info);
                    }
                };
                // Assets sit under the playlist folder when one is set: folder "audio" and URL
                // "a.mp3" open "audio/a.mp3"; an empty folder opens the URL as it is.
                if (track.isLocalAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    trackInfoTask = assetTask;
                    try {
                        String url = track.url;
                        String folder = playlist.folder;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        clearTrackInfo();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(INFO_WAIT_DIALOG);
                                    fillTrackInfo(track, null);
                                    updateTrackInfoDisplay();
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlFetchTask fetchTask = new UrlFetchTask(receiver);
                trackInfoTask = fetchTask;
                fetchTask.execute(track.url);
                return;
            }
            // With no pending item, as after the wait dialog was cancelled, the wait dialog is
            // closed without a lookup.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(INFO_WAIT_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Ticks the radio items that match the current shuffle and repeat modes each time the menu
     * opens; any mode other than ONE_TRACK and ALL_TRACKS ticks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem radioItem = shuffleSubMenu.findItem((getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int radioId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioItem = repeatSubMenu.findItem(radioId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from permissionRequestTrack, since the callback carries only the code. An
     * empty result array, as for an interrupted request, does nothing. The pending state is
     * cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * For expandable lists, returning to the screen re-expands when the last saved status was
     * EXPANDED, or reloads a saved file older than a day when it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending lookup, the info dialog's text and scroll, the refresh flags, the
     * expandable flag and the title text; onCreate reads each back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the pending item
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML, lastInfoHtml);

        // Save the current track info if appropriate
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(REFRESH_SPINNING, refreshSpinning);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

        // Save whether the playlist supports expanding
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save any current status text to display
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Binds the audio service, creating it if needed, and the cache service, registers the three
     * local receivers, then refreshes the panel. The panel refresh runs before either binding
     * completes, so it first shows the idle state until onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev500880.app788845.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with its START action; its connection starts the cache
            // reconciliation.
            bindService(new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // All three filters include the default category.
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An in-flight binding is also unbound, so its pending connection does not arrive after
        // the screen has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Paints the control panel with the toolbar's title colour when one is given, and retints the
     * controls with the action colour.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int actionColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* SetRingtoneReceiver code START */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The action to set the ringtone is finished.
         */
        static final String RINGTONE_SET = "com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_SET";

        /**
         * An error occurred trying to set the ringtone.
         */
        static final String ERROR = "com.ixlerel.dev500880.app788845.SetRingtoneService.ERROR";

        /**
         * Both broadcasts are received and nothing is done for either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
                // Nothing to do when the ringtone has been set
            } else if (ERROR.equals(action)) {
                // Errors are not reported here
            }
        }
    }
    /* SetRingtoneReceiver code END */

    /* PlaylistManagerReceiver Code START */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The action to save the playlist is finished.
         */
        static final String PLAYLIST_SAVED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.broadcast.PLAYLIST_SAVED";
        /**
         * The action to load the playlist is finished.
         */
        static final String PLAYLIST_LOADED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.broadcast.PLAYLIST_LOADED";
        /**
         * The action to load the playlist failed.
         */
        static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        /**
         * An error occurred trying to modify the playlist.
         */
        static final String ERROR = "com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.broadcast.ERROR";
        /**
         * The action to expand the playlist is finished.
         */
        static final String PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336836_2f7a0c2ff1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        /**
         * On LOADED or EXPANDED it takes the manager's current playlist, reapplies the shuffle and
         * repeat modes captured before the swap, syncs it with the service and redraws.
         * playingActive is worked out from the old list, so a service with no list, or with this
         * screen's list, is given the new one. Only LOADED saves again and refreshes the panel; a
         * failed load falls back to expanding, and an expand error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Captured before the playlist field changes, since the comparison must use the
                // list that was showing.
                boolean playingActive = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Captured before the swap as well, because getRepeatMode and getShuffleMode may
                // fall back to the current playlist's fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cached = Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.getCurrentPlaylist();
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (playingActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean playingActive = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cached = Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.getCurrentPlaylist();
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playingActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (ERROR.equals(action)) {
                String extra = intent.getStringExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /* PlaylistManagerReceiver Code END */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts and does nothing with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here
        }
    }

    /**
     * Mirrors audio service events into the panel: state changes, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The audio service state changed.
         */
        static final String STATE_CHANGED = "com.ixlerel.dev500880.app788845.broadcast.STATE_CHANGED";

        /**
         * The now playing text changed.
         */
        static final String NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev500880.app788845.broadcast.NOW_PLAYING_TEXT_CHANGED";

        /**
         * The playback position changed.
         */
        static final String POSITION_CHANGED = "com.ixlerel.dev500880.app788845.broadcast.POSITION_CHANGED";

        /**
         * The audio service changed tracks.
         */
        static final String TRACK_CHANGED = "com.ixlerel.dev500880.app788845.broadcast.TRACK_CHANGED";

        /**
         * An error occurred trying to play a track.
         */
        static final String ERROR = "com.ixlerel.dev500880.app788845.broadcast.ERROR";

        /**
         * Broadcasts are ignored unless the service holds this screen's playlist, so events from
         * another list's playback do not touch this panel.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String extra = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.STATE");
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // While preparing, the title updates and the bar and time reset before
                    // playback reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, but no_track is left in place so the idle text
                    // stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time until playing or stopping
                    // calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row's status icon follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev500880.app788845.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, a non-empty text is blanked unless the title already shows
                    // no_track; an empty or missing text shows no_track.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (ERROR.equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs in the background after the cache service binds. For every track with a cache record it
     * reconciles finished downloads with the files on disk; with the audio service bound it also
     * requeues auto-cache items, marks stale playing or streaming records as stopped, and records
     * the live state of the current item. onPostExecute redraws the list if any record changed.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audioplayer_1592336836_2f7a0c2ff1 activity;

        @Override
        protected final Boolean doInBackground(Void... data) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run and apply to every track.
                boolean shouldVerifyCache = CachePrefs.isCacheEnabled();

                boolean shouldAutoCache = CachePrefs.isAutoCacheEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem current;
                    if (activePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // For another list's playback the empty item is compared against, and the
                        // active-item block below also requires activePlaylist.
                        current = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isActive = item.matches(current);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A finished download record is kept only while verification is on
                            // and its file exists. Otherwise it is marked incomplete.
                            if (cacheItem.downloaded) {
                                // A finished download is only kept while its file exists
                                if (!(shouldVerifyCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (shouldVerifyCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued records are handed to the download queue again when
                            // auto-caching is on, but only for remote, non-live tracks.
                            if (shouldAutoCache && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!activePlaylist || !isActive)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Monitor the active item
                        if (activePlaylist && isActive) {
                            // A playing service records STREAMING or PLAYING, and a paused one
                            // records PAUSED. Any other state skips the item without setting
                            // changed.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the download checks run; each continue skips
                    // the changed flag when the record needs no update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (shouldVerifyCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setComplete(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (shouldVerifyCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or a run with no changes, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
