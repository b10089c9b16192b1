/*
 * Runs one audio player screen. It builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService for playback and binds to AudioCacheService for downloads. Playback state comes
 * back as local broadcasts to AudioServiceReceiver, which updates the seek bar, title, play/pause
 * buttons and list rows. PlaylistManagerReceiver takes in playlists that the playlist manager
 * service loads or expands, and passes them on to the player. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both this activity's playlist and the service's. Bindings and
 * receivers are set up in onStart and released in onStop, so service calls work only between those
 * two callbacks.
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
import android.content.res.AssetFileDescriptor;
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

import com.ixlerel.dev500880.app788845.Playlist.AdvanceReason;
import com.ixlerel.dev500880.app788845.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app788845.Playlist.PlaylistType;
import com.ixlerel.dev500880.app788845.Playlist.RepeatMode;
import com.ixlerel.dev500880.app788845.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks for the transport buttons and is also the item-click and context-menu listener
 * that refreshPlaylistView passes to PlaylistAdapter, so row taps and long presses come back to
 * onTrackSelected and onCreateTrackMenu.
 */
public class Audioplayer_1592337116_28dfeba6fd
   extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
   private static boolean defaultFlag = true;
   /**
    * Created once in the static initializer and shared by every instance; isParentReachable asks
    * it whether the parent screen may be opened.
    */
   private static AndromoActivity.AccessChecker accessChecker;
   /**
    * -1 means not yet resolved; onCreate replaces it with AppInfo.getDefaultId, and the share
    * paths use it to name the app when there is no track text.
    */
   int appNameResId;
   private int toolbarColor;
   /**
    * Ringtone request code 1, 2 or 3 that is still waiting for a permission answer; -1 means
    * nothing is pending. It is paired with permissionItemIndex, and both are always reset
    * together.
    */
   private int permissionRequestCode;
   /**
    * Playlist index of the track waiting to become a sound; -1 when no request is pending.
    */
   private int permissionItemIndex;
   private PlayerType playerType;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
    * across recreation, and compared with the no_track string to decide whether the title may be
    * overwritten.
    */
   private String statusText;
   /**
    * A single Toast is reused, so a new message replaces the one on screen instead of queuing
    * behind it.
    */
   private Toast toast;
   /**
    * Tint for active controls and indicators. The constructor value stays until applyThemeColors
    * finds a theme colour or receives an explicit one.
    */
   private int activeColor;
   /**
    * Tint for shuffle and repeat indicators when they are off; applyThemeColors derives it from
    * the toolbar theme, or sets it equal to activeColor when there is no toolbar theme.
    */
   private int inactiveColor;
   /**
    * Set by onServiceConnected and cleared in onStop; onStop has to clear it itself, because
    * unbindService does not call onServiceDisconnected.
    */
   private boolean serviceBound;
   /**
    * Set just before bindService, so onStart does not bind a second time while a connection is
    * still pending; onStop unbinds when either this flag or serviceBound is set.
    */
   private boolean bindingInProgress;
   private AudioService audioService;
   /**
    * These five flags all start true and gate the context-menu entries and the share toolbar
    * action; each ringtone-type handler checks its flag again before acting.
    */
   private boolean showRingtoneMenu;
   private boolean showNotificationMenu;
   private boolean showAlarmMenu;
   private boolean showShareMenu;
   private boolean showShareAction;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Tracks the cache service binding on its own, because the two services connect and disconnect
    * independently.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * The running cache-sync task, kept so onStop can cancel it.
    */
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog; it is saved across recreation and applied after
    * layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose details are being fetched. While it is non-null, onCreate treats the info dialog
    * as pending, and onSaveInstanceState keeps it so the lookup can restart.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it
    * through this reference.
    */
   InfoTask trackInfoTask;
   /**
    * URL of the last live stream whose status query returned null; isNewBadHtml skips querying it
    * again. Declared volatile so a write from another thread is visible.
    */
   volatile String lastBadHtml;
   /**
    * Whether the playlist is built by the playlist manager service rather than directly from
    * resources; it decides whether onStop saves and onRestart reloads.
    */
   private boolean playlistExpandable;
   /**
    * Asks refreshPlaylistView or onServiceConnected to play track 0 once both a playlist and the
    * service are present.
    */
   private boolean pendingAutoPlay;
   /**
    * Phase of the pause blink; each blink step flips it.
    */
   private boolean blinkVisible;
   /**
    * Created in the constructor, so posted runnables run on the thread that built the activity;
    * info results are posted here before they touch dialogs.
    */
   private final Handler handler;
   private boolean retainingConfig;
   private int pendingDisplayRotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once
    * and then reset to -1.
    */
   private int autoPlayTrack;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item, null until the options menu exists or when refresh is not offered.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start it
    * later.
    */
   private boolean refreshSpinning;
   /**
    * Whether the refresh menu item is kept; true only for expandable playlists.
    */
   private boolean needRefresh;
   /**
    * True while the track-info dialog is open; it is saved across recreation so the dialog's
    * content is rebuilt.
    */
   boolean showingTrackInfo;
   /**
    * This screen's own playlist. It may be a different object from the one the service holds, so
    * the code checks isSamePlaylist before it treats playback as belonging to this screen.
    */
   private Playlist playlist;
   private CacheHandle cacheHandle;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   private BlinkRunnable blinker;
   private Runnable progressUpdater;
   
   /**
    * Sets every default before onCreate and creates the connection callbacks and runnables. These
    * capture this instance, so they may only run while the activity is alive.
    */
   public Audioplayer_1592337116_28dfeba6fd() {
      super();
      this.appNameResId = -1;
      this.permissionRequestCode = -1;
      this.permissionItemIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.bindingInProgress = false;
      this.showRingtoneMenu = true;
      this.showNotificationMenu = true;
      this.showAlarmMenu = true;
      this.showShareMenu = true;
      this.showShareAction = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.pendingDisplayRotation = -1;
      this.autoPlayTrack = -1;
      // Player binding callback. It fetches the service, updates the controls, reconciles the
      // service's playlist with this one, and then handles any pending auto-play request.
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder must be a ServiceBinder. If service.get() returns null, audioService
            // stays null and the playlist reconciliation below is skipped.
            Audioplayer_1592337116_28dfeba6fd.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
            Audioplayer_1592337116_28dfeba6fd.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first show whatever
            // the service is already doing.
            Audioplayer_1592337116_28dfeba6fd.this.updatePlayerUi();
            // A paused service that holds this screen's list makes the current-time label start
            // blinking again after rebinding.
            if (Audioplayer_1592337116_28dfeba6fd.this.audioService != null && Audioplayer_1592337116_28dfeba6fd.this.isCurrentPlaylistPlaying() && Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audioplayer_1592337116_28dfeba6fd.this.blinker != null) {
               Audioplayer_1592337116_28dfeba6fd.this.blinker.start();
            }
            if (Audioplayer_1592337116_28dfeba6fd.this.playlist != null && Audioplayer_1592337116_28dfeba6fd.this.audioService != null) {
               final Playlist playlist = Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaylist();
               // A non-empty service list that isSamePlaylist matches replaces this.playlist, so
               // the current index and player state come from what is actually playing. A
               // non-empty list from elsewhere is left alone, and this screen keeps its own.
               if (playlist != null && playlist.size() != 0) {
                  if (Audioplayer_1592337116_28dfeba6fd.this.playlist.isSamePlaylist(playlist)) {
                     Audioplayer_1592337116_28dfeba6fd.this.playlist = playlist;
                     // Resets the service's start index and turns auto-play off, so handing over
                     // or adopting a list does not start playback by itself.
                     Audioplayer_1592337116_28dfeba6fd.this.audioService.startIndex = 0;
                     Audioplayer_1592337116_28dfeba6fd.this.audioService.setAutoPlay(false);
                     final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audioplayer_1592337116_28dfeba6fd.this.playlistView.getAdapter();
                     if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                     }
                  }
               }
               else {
                  // A service with no list, or an empty one, is given this screen's list without
                  // auto-play, so the play button then acts on it.
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.setPlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist);
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.startIndex = 0;
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.setAutoPlay(false);
               }
               // An explicit track from the intent wins over pendingAutoPlay. Both flags are
               // cleared once playback is asked for, so reconnecting later does not restart it.
               if (Audioplayer_1592337116_28dfeba6fd.this.autoPlayTrack >= 0) {
                  Audioplayer_1592337116_28dfeba6fd.this.playTrack(Audioplayer_1592337116_28dfeba6fd.this.autoPlayTrack);
                  Audioplayer_1592337116_28dfeba6fd.this.autoPlayTrack = -1;
                  Audioplayer_1592337116_28dfeba6fd.this.pendingAutoPlay = false;
               }
               else if (Audioplayer_1592337116_28dfeba6fd.this.pendingAutoPlay) {
                  Audioplayer_1592337116_28dfeba6fd.this.playTrack(0);
                  Audioplayer_1592337116_28dfeba6fd.this.pendingAutoPlay = false;
               }
            }
            // Both indicators are re-tinted from getShuffleMode and getRepeatMode, which prefer
            // the saved preferences over either playlist.
            Audioplayer_1592337116_28dfeba6fd.this.updateShuffleIndicator(Audioplayer_1592337116_28dfeba6fd.this.getShuffleMode());
            Audioplayer_1592337116_28dfeba6fd.this.updateRepeatIndicator(Audioplayer_1592337116_28dfeba6fd.this.getRepeatMode());
         }
         
         @Override
         public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, so later null
            // checks still pass.
            Audioplayer_1592337116_28dfeba6fd.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Cache binding callback: it selects the cache data file, schedules a merge, and then
            // starts CacheSyncTask.
            Audioplayer_1592337116_28dfeba6fd.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            Audioplayer_1592337116_28dfeba6fd.this.cacheServiceBound = true;
            // Both calls come before the sync task starts, so the task reads cache records after
            // the file has been selected.
            Audioplayer_1592337116_28dfeba6fd.this.audioCacheService.selectFile("audio_cache.dat");
            Audioplayer_1592337116_28dfeba6fd.this.audioCacheService.scheduleMerge("Audioplayer_1592337116_28dfeba6fd_cache.dat");
            // Checks the cache records against the files once the service is there.
            Audioplayer_1592337116_28dfeba6fd.this.cacheTask = new CacheSyncTask();
            // doInBackground reads everything through this field, so it must be set before
            // execute.
            Audioplayer_1592337116_28dfeba6fd.this.cacheTask.activity = Audioplayer_1592337116_28dfeba6fd.this;
            Audioplayer_1592337116_28dfeba6fd.this.cacheTask.execute();
         }
         
         @Override
         public final void onServiceDisconnected(final ComponentName componentName) {
            Audioplayer_1592337116_28dfeba6fd.this.cacheServiceBound = false;
            // A lost cache binding also drops the cache handle.
            Audioplayer_1592337116_28dfeba6fd.this.cacheHandle = null;
         }
      };
      // This flips the current-time label between VISIBLE and INVISIBLE on each run. INVISIBLE
      // keeps the label's space, so the layout does not jump. stopBlinking must run to leave it
      // visible.
      this.blinker = new BlinkRunnable(new Runnable() {
         @Override
         public final void run() {
            if (Audioplayer_1592337116_28dfeba6fd.this.currentTimeView != null) {
               // Trace: blinkVisible starts false, so the first step hides the label and sets the
               // flag to true, and the next step shows it again, giving one on/off cycle per two
               // steps.
               if (Audioplayer_1592337116_28dfeba6fd.this.blinkVisible) {
                  Audioplayer_1592337116_28dfeba6fd.this.currentTimeView.setVisibility(View.VISIBLE);
               }
               else {
                  Audioplayer_1592337116_28dfeba6fd.this.currentTimeView.setVisibility(View.INVISIBLE);
               }
               Audioplayer_1592337116_28dfeba6fd.this.blinkVisible = !Audioplayer_1592337116_28dfeba6fd.this.blinkVisible;
            }
         }
      });
      // Polls the service once a second while it is playing. Each run reposts itself only while
      // isPlaying is true, so polling stops by itself on pause or stop. It is posted on the seek
      // bar and so runs on the UI thread.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audioplayer_1592337116_28dfeba6fd.this.audioService != null && Audioplayer_1592337116_28dfeba6fd.this.seekBar != null) {
               final int position = Audioplayer_1592337116_28dfeba6fd.this.audioService.getPosition();
               // A position of -1 means the service has none yet; the label then shows 0:00
               // instead of a formatted -1.
               if (position != -1) {
                  Audioplayer_1592337116_28dfeba6fd.this.seekBar.setProgress(position);
                  Audioplayer_1592337116_28dfeba6fd.this.setCurrentTime(TimeFormat.format(position));
               }
               else {
                  Audioplayer_1592337116_28dfeba6fd.this.seekBar.setProgress(position);
                  Audioplayer_1592337116_28dfeba6fd.this.setCurrentTime("0:00");
               }
               if (Audioplayer_1592337116_28dfeba6fd.this.audioService.isPlaying()) {
                  Audioplayer_1592337116_28dfeba6fd.this.seekBar.postDelayed(Audioplayer_1592337116_28dfeba6fd.this.progressUpdater, 1000L);
               }
            }
         }
      };
   }
   
   static {
      // Runs once per class load, before any instance, so isParentReachable always has a checker.
      Audioplayer_1592337116_28dfeba6fd.accessChecker = new AndromoActivity.AccessChecker();
   }
   
   /**
    * Builds the listening_to share text for one item. Example: title Song, no album, artist Band,
    * subtitle 1999, URL u gives "Song (Band, 1999) u". An item with no title uses its URL alone,
    * and a null item passes an empty string to the format.
    */
   private String buildNowPlayingText(final AudioItem audioItem) {
      String nowPlaying = "";
      if (audioItem != null) {
         final String title = audioItem.title;
         if (title != null && title.length() > 0) {
            final String album = audioItem.album;
            final String artist = audioItem.artist;
            // The year shown in brackets comes from the item's subtitle field.
            final String year = audioItem.subtitle;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            String text = title;
            // Only the parts that are present go inside the brackets, separated by ", ", and no
            // brackets are added when all three parts are empty.
            if (hasAlbum || hasArtist || hasYear) {
               String details = title + " (";
               if (hasAlbum) {
                  details += album;
                  if (hasArtist) {
                     details = details + ", " + artist;
                  }
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if (hasArtist) {
                  details += artist;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if (hasYear) {
                  details += year;
               }
               text = details + ")";
            }
            // The title is non-empty on this branch, so a single space always separates it from
            // the URL.
            if (audioItem.hasUrl()) {
               nowPlaying = (text.length() > 0 ? text + " " : text) + audioItem.url;
            }
            else {
               nowPlaying = text;
            }
         }
         else if (audioItem.url != null && audioItem.url.length() > 0) {
            nowPlaying = audioItem.url;
         }
      }
      // The result is always the formatted listening_to resource, even when nowPlaying is empty.
      return this.getString(R.string.listening_to, nowPlaying);
   }
   
   /**
    * Request codes 1, 2 and 3 map to ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and
    * TYPE_ALARM, the same types getRingtoneTypeName accepts. Code and item index are kept in fields
    * because the permission answer arrives later in onRequestPermissionsResult. Every finished path
    * resets both to -1, meaning nothing pending.
    */
   private void setSoundWithPermission(final int permissionRequestCode, final int permissionItemIndex) {
      // These fields are stored before any dialog or request, because the answer arrives in a
      // later callback that reads them back.
      this.permissionRequestCode = permissionRequestCode;
      this.permissionItemIndex = permissionItemIndex;
      // The sound is set at once only when write access is already granted.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale should be shown, the screen first asks in its own
         // dialog, and only OK leads to the system permission request, with the stored code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  switch (which) {
                     // Any button other than BUTTON_POSITIVE drops the pending request, just as
                     // cancelling does.
                     case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audioplayer_1592337116_28dfeba6fd.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audioplayer_1592337116_28dfeba6fd.this.permissionRequestCode);
                        return;
                     }
                     default: {
                        Audioplayer_1592337116_28dfeba6fd.this.permissionRequestCode = -1;
                        Audioplayer_1592337116_28dfeba6fd.this.permissionItemIndex = -1;
                        return;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audioplayer_1592337116_28dfeba6fd.this.permissionRequestCode = -1;
                  Audioplayer_1592337116_28dfeba6fd.this.permissionItemIndex = -1;
               }
            });
            return;
         }
         // Without a rationale, the system request starts straight away; its result comes back to
         // onRequestPermissionsResult with this code.
         ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
         return;
      }
      // Write access is already granted here, so the sound is set at once. A code outside 1 to 3
      // sets nothing, but it still clears the pending fields below.
      switch (permissionRequestCode) {
         case 1: {
            this.setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2: {
            this.setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3: {
            this.setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         default: {
            break;
         }
      }
      this.permissionRequestCode = -1;
      this.permissionItemIndex = -1;
   }
   
   /**
    * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
    * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
    * and NOT_LOADED leads to expandPlaylist.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent intent = new Intent("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.action.LOAD", null, this, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME", "Audioplayer_1592337116_28dfeba6fd_playlist.json");
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }
   
   /**
    * Fills the info dialog for a live stream. Clearing the task runs at once, and the dialog work
    * is posted to the handler. Example: station item Radio with song title Tune gives the dialog
    * title "Radio", a blank line, then "Tune".
    */
   void showTrackInfo(final AudioItem gettingTrackInfoItem, final ShoutcastInfo shoutcastInfo) {
      this.clearTrackInfo();
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Closes the progress dialog before the info dialog opens, so the two never show
               // together.
               Audioplayer_1592337116_28dfeba6fd.this.removeDialog(3);
               String trackInfoShoutcast;
               // This is an identity comparison: only the exact instance returned by
               // ShoutcastInfo.empty() counts as having no status.
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                  final String lineSeparator = System.getProperty("line.separator");
                  if (shoutcastInfo.getSongTitle().length() > 0) {
                     Audioplayer_1592337116_28dfeba6fd.this.trackInfoTitle = gettingTrackInfoItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                  }
                  else {
                     Audioplayer_1592337116_28dfeba6fd.this.trackInfoTitle = gettingTrackInfoItem.title;
                  }
                  // A non-zero status shows as online. The five status lines are joined with
                  // the platform line separator.
                  trackInfoShoutcast = Audioplayer_1592337116_28dfeba6fd.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                        + Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
                        + Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
                        + Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
                        + Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
               }
               else {
                  Audioplayer_1592337116_28dfeba6fd.this.trackInfoTitle = gettingTrackInfoItem.title;
                  trackInfoShoutcast = "";
               }
               Audioplayer_1592337116_28dfeba6fd.this.trackInfoShoutcast = trackInfoShoutcast;
               // Artist, album and year are blanked, so onPrepareDialog hides those sections for
               // streams.
               Audioplayer_1592337116_28dfeba6fd.this.trackInfoArtist = "";
               Audioplayer_1592337116_28dfeba6fd.this.trackInfoAlbum = "";
               Audioplayer_1592337116_28dfeba6fd.this.trackInfoYear = "";
               Audioplayer_1592337116_28dfeba6fd.this.trackInfoDescription = gettingTrackInfoItem.description;
               // Resets the scroll position, so a fresh dialog starts at the top.
               Audioplayer_1592337116_28dfeba6fd.this.updateTrackInfoDisplay();
               Audioplayer_1592337116_28dfeba6fd.this.showingTrackInfo = true;
               Audioplayer_1592337116_28dfeba6fd.this.showDialog(2);
               Audioplayer_1592337116_28dfeba6fd.this.isNewBadHtml(gettingTrackInfoItem.url);
            }
         });
      }
   }
   
   /**
    * Drops the finished lookup and its item.
    */
   void clearTrackInfo() {
      this.trackInfoTask = null;
      this.gettingTrackInfoItem = null;
   }
   
   /**
    * A new info dialog opens scrolled to the top.
    */
   void updateTrackInfoDisplay() {
      this.trackInfoScrollY = 0;
   }
   
   /**
    * Redraws the list rows.
    */
   void refreshTrackInfoViews() {
      // Full redraw of the list; the adapter is null until refreshPlaylistView first runs.
      final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }
   
   /**
    * Exits quietly when the layout has no shuffle indicator. SHUFFLE keeps the current drawable
    * and changes only its tint, while every other mode also resets the icon.
    */
   private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
      final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (imageButton == null) {
         return;
      }
      switch (shuffleMode) {
         case SEQUENTIAL: {
            imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
         case SHUFFLE: {
            imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         }
         default: {
            imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   /**
    * Applies a shuffle mode to both playlists, saves it and shows an optional toast. This screen's
    * list is reshuffled each time SHUFFLE is chosen.
    */
   private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      // The service's list is handled separately, because it can be a different object, or a list
      // for another screen.
      Playlist playlist;
      if (this.audioService != null) {
         playlist = this.audioService.getPlaylist();
      }
      else {
         playlist = null;
      }
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         // The service list is shuffled only when this.playlist is null or isSameOrder says the
         // orders differ; when the service already has this screen's shuffled order, it is not
         // shuffled a second time.
         if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.isSameOrder(this.playlist))) {
            playlist.shuffle();
         }
      }
      this.updateShuffleIndicator(shuffleMode);
      // Saved with commit, so the new mode is written before getShuffleMode reads it back in the
      // indicator and menu code.
      final SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            // The key PLAYLIST_MODE holds the shuffle mode name; loadShuffleMode reads the same
            // key with ShuffleMode.valueOf.
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }
   
   /**
    * Exits quietly when the layout has no repeat indicator. ONE_TRACK switches to the repeat-one
    * icon; ONE_TRACK and ALL_TRACKS get the active tint, OFF the inactive one.
    */
   private void updateRepeatIndicator(final RepeatMode repeatMode) {
      final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView == null) {
         return;
      }
      switch (repeatMode) {
         case OFF: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
         case ONE_TRACK: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         }
         case ALL_TRACKS: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         }
         default: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   /**
    * Sets the repeat mode on the service first, then on this screen's list, then saves it under
    * REPEAT_MODE. Callers pass a null message to skip the toast.
    */
   private void setRepeatMode(final RepeatMode repeatMode, final String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIndicator(repeatMode);
      final SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }
   
   /**
    * One listener handles both OK and Cancel, told apart by the which argument; the cancel
    * listener covers back presses and taps outside, so every way out is handled.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }
   
   /**
    * Pause shows only when playing and this activity's list is the service's; otherwise play
    * shows. The hidden one is GONE, so only one button takes space.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      final boolean showPause = playing && this.isCurrentPlaylistPlaying();
      // The button is looked up once and then cached; onCreate also fills it, so a later lookup
      // happens only if that one failed.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * False when the cache service is not bound or the name is null or empty; otherwise the service
    * supplies the path and the file system is checked.
    */
   private boolean isCachedFilePresent(final String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
   }
   
   /**
    * True for any non-null URL other than the last stream that gave no status, so that one stream
    * is skipped until another stream fails. A null URL gives false.
    */
   private boolean isNewBadHtml(final String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }
   
   /**
    * First stage for setting a sound when the app cannot write system settings. OK opens the
    * system write-settings screen, and its result comes back to onActivityResult under request
    * code 50, which then goes on to the storage permission step.
    */
   private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionItemIndex) {
      this.permissionRequestCode = permissionRequestCode;
      this.permissionItemIndex = permissionItemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI must name this app's own package, so the settings screen opens
                  // on this app's entry.
                  intent.setData(Uri.parse("package:com.ixlerel.dev500880.app788845"));
                  Audioplayer_1592337116_28dfeba6fd.this.startActivityForResult(intent, 50);
                  return;
               }
               default: {
                  Audioplayer_1592337116_28dfeba6fd.this.permissionRequestCode = -1;
                  Audioplayer_1592337116_28dfeba6fd.this.permissionItemIndex = -1;
                  return;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialogInterface) {
            Audioplayer_1592337116_28dfeba6fd.this.permissionRequestCode = -1;
            Audioplayer_1592337116_28dfeba6fd.this.permissionItemIndex = -1;
         }
      });
   }
   
   /** Hands a freshly loaded playlist to the audio service, keeping the service's current track selected. */
   private void syncServicePlaylist(final Playlist playlist) {
      // Without a bound service, or with a null playlist, nothing is handed over.
      if (this.audioService == null || playlist == null) {
         return;
      }
      // A null service list skips the reconciliation and only hands the new list over below.
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
         Playlist.prepareCompare();
         // When the service still holds exactly the old list, no index work is needed; otherwise
         // the service must hold a list isSamePlaylist matches, or the method returns and leaves
         // another screen's playback alone.
         if (!servicePlaylist.isIdentical(this.playlist)) {
            if (!servicePlaylist.isSamePlaylist(playlist)) {
               return;
            }
            // The service's index is trusted only when the item at that index is the item actually
            // playing. Otherwise the playing item is searched by value, then by URL. Example: the
            // playing track was at index 4 but is now at 1 in the reloaded list, so indexOf gives
            // 1.
            int index = servicePlaylist.getCurrentIndex();
            if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
               final AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null) {
                  index = playlist.indexOf(currentItem);
                  if (index == -1) {
                     index = playlist.indexOfUrl(currentItem.url);
                  }
               }
               else {
                  index = -1;
               }
            }
            // An index that does not fit, such as -1 when the track is gone, leaves the new list's
            // own current index as it was.
            if (playlist.isValidIndex(index)) {
               playlist.setCurrentIndex(index);
            }
         }
         // Copies the live playback state, so rows in the new list show the same state.
         playlist.playerState = this.audioService.getPlaybackState();
      }
      // Resets the start index so the service keeps its position instead of jumping.
      this.audioService.setPlaylist(playlist);
      this.audioService.startIndex = 0;
   }
   
   /**
    * Null or empty text shows nothing. Otherwise the single shared toast gets the new text and is
    * shown again.
    */
   private void showToast(final String text) {
      if (text == null || text.length() <= 0) {
         return;
      }
      if (this.toast == null) {
         this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
         this.toast.setText(text);
         this.toast.show();
      }
   }
   
   /**
    * Passing -1 means the colour is taken from the toolbar theme's primary text colour; any other
    * value is used as given. inactiveColor becomes the theme's secondary text colour, based on the
    * active one, or equals activeColor when there is no toolbar theme.
    */
   private void applyThemeColors(final int activeColor) {
      if (activeColor == -1) {
         final int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
         }
      }
      else {
         this.activeColor = activeColor;
      }
      // Without a toolbar theme the inactive tint equals the active one, so the indicators look
      // the same on and off.
      this.inactiveColor = this.activeColor;
      final int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeColor);
      }
      // Play, pause, previous, next and both time labels get the active colour; each view is
      // checked for null because a layout may leave any of them out.
      final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(this.activeColor);
      }
      final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
      if (currentTimeText != null) {
         currentTimeText.setTextColor(this.activeColor);
      }
      final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      // Both indicators start with the inactive tint; updateShuffleIndicator and
      // updateRepeatIndicator tint them again when a mode is on.
      final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if (totalTimeText != null) {
         totalTimeText.setTextColor(this.activeColor);
      }
   }
   
   /**
    * Checks run in a fixed order: storage, playlist, valid item, not live, then phone. Only the
    * first failure is reported. TYPE_RINGTONE is refused on devices without telephony.
    */
   private void setRingtone(final int index, final int ringtoneType) {
      if (!isExternalStorageMounted()) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (this.playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item;
      if (this.playlist.isValidIndex(index)) {
         item = this.playlist.getItem(index);
      }
      else {
         item = null;
      }
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      // Live streams are refused, so only items with fixed media reach SetRingtoneService.
      if (item.source.isLiveStream()) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      // The actual work runs in SetRingtoneService, which gets the item, its asset folder and the
      // ringtone type; its RINGTONE_SET or ERROR broadcast arrives at SetRingtoneReceiver.
      final Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.ixlerel.dev500880.app788845.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.ixlerel.dev500880.app788845.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
      intent.putExtra("com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      this.startService(intent);
   }
   
   /**
    * Looks up the label once and caches it; onStop does not clear this one.
    */
   private void setTotalTime(final String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }
   
   /**
    * Makes the given index current and asks the service to play it. The item comes from the
    * adapter, so the index must be valid there; without an adapter, item or service, only the
    * playlist index changes.
    */
   private void playTrack(final int currentIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(currentIndex);
      }
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
      AudioItem item;
      if (playlistAdapter != null) {
         item = (AudioItem)playlistAdapter.getItem(currentIndex);
      }
      else {
         item = null;
      }
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         // The play action goes out through startService, so playback keeps running as a started
         // service even after this screen unbinds in onStop.
         final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.ixlerel.dev500880.app788845.extra.TRACK_INDEX", currentIndex);
         this.startService(intent);
         // The cached title view is dropped, so the next setTrackTitle looks it up again.
         this.trackTitleView = null;
         // When not yet bound, the same intent is bound, and onServiceConnected updates the UI.
         if (!this.serviceBound) {
            this.bindingInProgress = true;
            // The UI is updated from onServiceConnected once the binding is done.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         this.updatePlayerUi();
      }
   }
   
   private void setCurrentTime(final String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }
   
   /**
    * Gives "audio_event": the lower-cased "Audio" followed by "_event".
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(final int type) {
      switch (type) {
         case RingtoneManager.TYPE_ALARM: {
            return this.getString(R.string.alarm_sound);
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            return this.getString(R.string.notification_sound);
         }
         case RingtoneManager.TYPE_RINGTONE: {
            return this.getString(R.string.ringtone);
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
   }
   
   /**
    * Saves the text even when the view is missing, so onSaveInstanceState and the no_track
    * comparisons see it.
    */
   private void setTrackTitle(final String statusText) {
      this.statusText = statusText;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(statusText);
      }
   }
   
   /**
    * Asks the playlist manager service to rebuild the playlist from the four resource arrays. The
    * result comes back as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and either one
    * stops the spinner started here.
    */
   private void expandPlaylist() {
      final Intent intent = new Intent("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class);
      // An empty playlist with this screen's name, modes and id is registered as current before
      // the request, so the manager has a target to fill.
      final PlaylistBuilder builder = new PlaylistBuilder(this);
      builder.name = "Audioplayer_1592337116_28dfeba6fd/playlist_2";
      builder.playlistType = PlaylistType.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      // The id is the activity class name, the same as in onCreate, so resource-built and
      // manager-built lists carry the same id.
      builder.playlistId = this.getClass().getName();
      Audioplayer_1592337116_28dfeba6fd_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_files);
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_titles);
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_descriptions);
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_types);
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME", "Audioplayer_1592337116_28dfeba6fd_playlist.json");
      // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not call
      // savePlaylist itself.
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }
   
   /**
    * Creates the adapter on the first call and only swaps its playlist on later calls, restores
    * the saved scroll position, and then uses up any pending auto-play request.
    */
   private void refreshPlaylistView() {
      if (this.playlistView == null) {
         return;
      }
      // The adapter gets this activity as context and as both listeners, with the row layout for
      // this screen.
      if (this.playlistView.getAdapter() == null) {
         this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1592337116_28dfeba6fd));
      }
      else {
         final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }
      // The scroll position is restored before the playlist and service checks, so even a screen
      // with no service shows its saved position.
      this.restoreListPosition();
      // Auto-play must wait until both the playlist and the service are present; the request
      // fields are kept until then.
      if (this.playlist == null || this.audioService == null) {
         return;
      }
      // An auto-play request is used once, whether or not it starts anything. It starts only when
      // the service is still loading, is idle and stopped, or is paused on a different playlist,
      // so running playback is never taken over.
      if (this.autoPlayTrack >= 0) {
         final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
         if (this.audioService.isPreparing() || this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !samePlaylist)) {
            this.playTrack(this.autoPlayTrack);
         }
         this.autoPlayTrack = -1;
      }
      else {
         // Without an explicit track or a pending request there is nothing to start.
         if (!this.pendingAutoPlay) {
            return;
         }
         final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
         if (this.audioService.isPreparing() || this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !samePlaylist)) {
            this.playTrack(0);
         }
      }
      // Cleared on both paths, so a request is tried only once.
      this.pendingAutoPlay = false;
   }
   
   /**
    * A named preferences file, unlike getPreferences, which is private to this activity class and
    * holds the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.ixlerel.dev500880.app788845.AudioActivity", Context.MODE_PRIVATE);
   }
   
   /**
    * Saved preferences win. Because loadRepeatMode defaults to OFF when the key is absent, the
    * playlist and service values are used only when the preferences object is null. Example: on
    * first run this returns OFF. An unknown stored name makes valueOf throw.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeatMode;
      if ((repeatMode = this.loadRepeatMode()) == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         }
         else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         }
         else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }
   
   /**
    * Same order as getRepeatMode: preferences first, with SEQUENTIAL as the default when the key
    * is absent, then the playlist, then the service.
    */
   private ShuffleMode getShuffleMode() {
      ShuffleMode shuffleMode;
      if ((shuffleMode = this.loadShuffleMode()) == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         }
         else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }
   
   private RepeatMode loadRepeatMode() {
      final SharedPreferences prefs = this.getPrefs();
      RepeatMode value;
      if (prefs != null) {
         // RepeatMode.valueOf throws IllegalArgumentException if the stored name is not a constant
         // of the enum.
         value = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      else {
         value = null;
      }
      return value;
   }
   
   private ShuffleMode loadShuffleMode() {
      final SharedPreferences prefs = this.getPrefs();
      ShuffleMode value;
      if (prefs != null) {
         value = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }
      else {
         value = null;
      }
      return value;
   }
   
   /**
    * Scrolls to the row saved by saveListPosition; row 0 when nothing was saved.
    */
   private void restoreListPosition() {
      final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences == null) {
         return;
      }
      final int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
         this.layoutManager.scrollToPosition(listIndex);
      }
   }
   
   /**
    * Saves the first fully visible row, plus the playlist's player state and current index, into
    * this activity's own preferences.
    */
   private void saveListPosition() {
      if (this.layoutManager == null) {
         return;
      }
      int findFirstCompletelyVisibleItemPosition;
      // -1 means no row is fully visible, as with a very tall row; 0 is saved instead so
      // restoreListPosition never gets a negative position.
      if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
         findFirstCompletelyVisibleItemPosition = 0;
      }
      final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences == null) {
         return;
      }
      final SharedPreferences.Editor edit = preferences.edit();
      if (edit == null) {
         return;
      }
      edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
      if (this.playlist != null) {
         edit.putString("playerState", this.playlist.playerState.name());
         edit.putInt("currentTrack", this.playlist.getCurrentIndex());
      }
      edit.commit();
   }
   
   /**
    * True whenever the service holds a list isSamePlaylist matches with this one, whether it is
    * playing, paused or stopped; it decides whether service state belongs to this screen.
    */
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }
   
   /**
    * Below API 23 (M) no extra grant is needed, so this is always true there; from M on,
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }
   
   /**
    * A missing manager is treated as having a phone.
    */
   private boolean hasPhoneService() {
      final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   /**
    * Only the MEDIA_MOUNTED state counts; a read-only mount gives false.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
   
   /**
    * Expands the refresh action view while the manager works. Once it has been started, the
    * pending flag is cleared.
    */
   private void startRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshSpinning = false;
      }
      else {
         // the menu is not ready yet, so start once it is created
         this.refreshSpinning = true;
      }
   }
   
   private void stopRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      // Cleared even when there is no menu item, so a later onCreateOptionsMenu does not start a
      // spinner that is no longer wanted.
      this.refreshSpinning = false;
   }
   
   /**
    * Brings every player control into line with the service. The seek bar is looked up again on
    * each call because onStop drops it, and a layout without one means nothing is updated.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar == null) {
         return;
      }
      // Controls follow the service only when it holds this screen's list; otherwise the reset
      // branch below runs.
      if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
         this.seekBar.setEnabled(true);
         // Without a loaded track, the bar stays enabled but at zero and the time labels are not
         // touched.
         if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is filled from the service only when there is no title view yet, no saved
            // text, or the no_track placeholder, so error or stream text already shown is kept.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
               this.setTrackTitle(this.audioService.getCurrentTitle());
            }
            final int position = this.audioService.getPosition();
            if (position != -1) {
               this.seekBar.setProgress(position);
               this.setCurrentTime(TimeFormat.format(position));
            }
            else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            String totalTime;
            if (duration != -1) {
               totalTime = TimeFormat.format(duration);
            }
            else {
               totalTime = "0:00";
            }
            this.setTotalTime(totalTime);
            // Starts the one-second progress polling; the runnable ends on its own when playback
            // stops.
            if (this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         }
         else {
            this.seekBar.setProgress(0);
         }
         // Set again on each call. Only user drags seek, and only while this screen's list is the
         // active one; the time label follows the thumb either way.
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
               if (fromUser && Audioplayer_1592337116_28dfeba6fd.this.audioService != null) {
                  if (Audioplayer_1592337116_28dfeba6fd.this.isCurrentPlaylistPlaying()) {
                     Audioplayer_1592337116_28dfeba6fd.this.audioService.seekTo(progress);
                  }
                  Audioplayer_1592337116_28dfeba6fd.this.setCurrentTime(TimeFormat.format(progress));
               }
            }
            
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
         });
         // Pause shows while the service is playing, as decided by updatePlayPauseButtons.
         this.updatePlayPauseButtons(this.audioService.isPlaying());
         return;
      }
      // Reset branch: the bar is disabled, the times become 0:00, the title becomes no_track,
      // blinking stops and every row is redrawn without playback marks.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      this.updatePlayPauseButtons(false);
      this.setCurrentTime("0:00");
      this.setTotalTime("0:00");
      this.setTrackTitle(this.getString(R.string.no_track));
      this.stopBlinking();
      final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }
   
   /**
    * Registers this.playlist as the manager's current playlist before sending SAVE, so the manager
    * saves this exact object. The receiver takes no action on PLAYLIST_SAVED.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.action.SAVE", null, this, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME", "Audioplayer_1592337116_28dfeba6fd_playlist.json");
      Audioplayer_1592337116_28dfeba6fd_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }
   
   /**
    * Stops the blinker and leaves the label visible, so a pause that ends mid-blink does not leave
    * the time hidden.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   @Override
   public final void onTrackSelected(final int position) {
      // A negative position, such as one from a row without an adapter position, is ignored.
      if (position < 0) {
         return;
      }
      this.playTrack(position);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }
   
   @Override
   public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
      if (this.playlist == null) {
         return;
      }
      if (!this.playlist.isValidIndex(position)) {
         return;
      }
      final AudioItem item = this.playlist.getItem(position);
      if (item != null) {
         contextMenu.setHeaderTitle(item.title);
         // The group id chooses the action and the item id carries the row position, which
         // onContextItemSelected relies on; group 6 opens track info.
         contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
         contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs telephony, while notification and alarm entries depend only on
      // their flags.
      if (this.showRingtoneMenu && this.hasPhoneService()) {
         contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationMenu) {
         contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmMenu) {
         contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareMenu) {
         contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audioplayer_1592337116_28dfeba6fd_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   /**
    * Reachability is decided by the shared checker with the key "material".
    */
   @Override
   protected boolean isParentReachable() {
      return Audioplayer_1592337116_28dfeba6fd.accessChecker.isAllowed(this, "material");
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
      // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
      // Access is checked again through canWriteSettings instead of relying on resultCode; when
      // granted, the flow goes on to the storage permission step.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
               this.setSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
            }
         }
         else {
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
         }
      }
      // Super runs for every request code, including 50.
      super.onActivityResult(requestCode, resultCode, intent);
   }
   
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   
   /**
    * Dispatches the transport and indicator buttons by view id; ids that match no branch are
    * ignored.
    */
   @Override
   public void onClick(final View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();
      if (id == R.id.play) {
         if (this.audioService != null) {
            // Play always hands this screen's list to the service first, so it takes over from any
            // other list the service was playing.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int currentIndex;
            // Without a playlist, the service is asked for track 0.
            if (this.playlist != null) {
               currentIndex = this.playlist.getCurrentIndex();
            }
            else {
               currentIndex = 0;
            }
            intent.putExtra("com.ixlerel.dev500880.app788845.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // Previous and next go to the service only when it holds this screen's list. Otherwise
         // only the selection in this list moves and the rows are redrawn, with no playback
         // started.
         if (this.isCurrentPlaylistPlaying()) {
            this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null) {
            this.playlist.previous();
            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next) {
         if (this.isCurrentPlaylistPlaying()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null) {
            this.playlist.advance(AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and any other mode; a non-sequential mode always goes back
         // to SEQUENTIAL.
         if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
         }
         else {
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
         // mode. Example: three taps starting from OFF end at OFF again.
         switch (this.getRepeatMode()) {
            case OFF: {
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            }
            default: {
               break;
            }
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected(final MenuItem menuItem) {
      // The item id carries the playlist index given in onCreateTrackMenu. The group id
      // picks the action, so both sides must keep the same numbers. Id -1 is passed to super.
      final int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }
      final int groupId = menuItem.getGroupId();
      // Group 6 only records the item and opens the progress dialog; onPrepareDialog for dialog 3
      // starts the actual lookup.
      if (groupId == 6) {
         if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
               this.gettingTrackInfoItem = item;
               this.showDialog(3);
            }
         }
         return true;
      }
      switch (groupId) {
         case 1: {
            if (this.showRingtoneMenu) {
               // Each sound type first needs write-settings access: with it, the flow goes
               // straight to the storage permission step, and without it, the system settings
               // screen is offered first.
               if (this.canWriteSettings()) {
                  this.setSoundWithPermission(1, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         }
         case 2: {
            if (this.showNotificationMenu) {
               if (this.canWriteSettings()) {
                  this.setSoundWithPermission(2, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         }
         case 3: {
            if (this.showAlarmMenu) {
               if (this.canWriteSettings()) {
                  this.setSoundWithPermission(3, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         }
         // Share builds text for the long-pressed item rather than the playing one, and falls back
         // to naming the app when that text is empty.
         case 4: {
            if (this.showShareMenu) {
               Intent intent = null;
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(itemId);
                  if (item != null) {
                     final String nowPlayingText = this.buildNowPlayingText(item);
                     String text;
                     if (nowPlayingText.length() == 0) {
                        text = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                     }
                     else {
                        text = nowPlayingText;
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         }
         // Download and then play: only remote, non-live items qualify. The play PendingIntent
         // carries the track index, playlist id, manager prefix, title and a load PendingIntent,
         // and the cache service sends it when the download completes.
         case 11: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                  // Each PendingIntent gets its own request code from IdGenerator, so creating one
                  // does not replace another already in use.
                  final int requestCode = IdGenerator.next();
                  final Playlist playlist = this.playlist;
                  final String title = item.title;
                  final Intent playIntent = new Intent("com.ixlerel.dev500880.app788845.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.TITLE", title);
                  }
                  // The load intent is built by createLoadIntent with this screen's playlist file
                  // and wrapped as a service PendingIntent inside the play intent.
                  final Intent loadIntent = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.createLoadIntent(this, "Audioplayer_1592337116_28dfeba6fd_playlist.json");
                  playIntent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                     // the same URL and auto-play PendingIntent starts it.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.url, false, true, playPendingIntent);
                     }
                     else {
                        final Intent downloadIntent = new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                     break;
                  }
                  // Reached only when PendingIntent.getService returned null.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         }
         // Download only, with auto-play off; the same remote, non-live rule applies.
         case 12: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                  if (this.audioCacheService == null) {
                     final Intent downloadIntent = new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", item.url);
                     downloadIntent.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                     break;
                  }
                  this.audioCacheService.enqueueDownload(item.url);
               }
            }
            break;
         }
         // Cancelling needs a bound cache service; without one the choice does nothing.
         case 13: {
            if (this.playlist != null && this.audioCacheService != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.audioCacheService.cancelDownload(item.url);
               }
            }
            break;
         }
         // Both groups simply play the long-pressed row.
         case 14:
         case 15: {
            this.playTrack(itemId);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         }
         // Pause and stop act only on the row that is current in this screen's list while the
         // service holds that list; for any other row they do nothing.
         case 16: {
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         case 17: {
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         // Restart from the beginning. The playing row is sought to 0 and its cached progress
         // reset; any other row gets only its cached progress reset, which needs the cache
         // service. Rows are redrawn only when something changed.
         case 18: {
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                  }
                  changed = true;
               }
               else if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletes the cached file directly when the cache service is bound, otherwise through a
         // DELETE intent to the service.
         case 19: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  if (this.audioCacheService == null) {
                     final Intent deleteIntent = new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", item.url);
                     this.startService(deleteIntent);
                     break;
                  }
                  this.audioCacheService.deleteCachedFile(item.url);
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(menuItem);
         }
      }
      return true;
   }
   
   @Override
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      // Must be created before onStart, which registers all three receivers with it.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audioplayer_1592337116_28dfeba6fd_activity_title);
      // Inflates the player controls into the stub; if nothing is inflated, the stub is hidden.
      final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID, the inflated controls keep the id from their own layout.
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }
      // Buttons missing from the layout are skipped, so partial control layouts still work.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
      // The list may use a fixed size because changes to the row count do not resize the
      // RecyclerView itself.
      this.playlistView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.playlistView.setLayoutManager(this.layoutManager);
      if (this.appNameResId == -1) {
         this.appNameResId = AppInfo.getDefaultId(this);
      }
      boolean trackInfoWasShowing = false;
      // State from an earlier instance, such as after rotation, comes back before the playlist is
      // chosen, because trackInfoWasShowing affects the load age below.
      if (bundle != null) {
         trackInfoWasShowing = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoWasShowing;
         // The bundle keys here must match those written in onSaveInstanceState exactly.
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         // A lookup that was still running counts as showing info.
         if (this.gettingTrackInfoItem != null) {
            trackInfoWasShowing = true;
         }
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         // A spinner that was pending is remembered here and started again from
         // onCreateOptionsMenu.
         this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      final Intent intent = this.getIntent();
      if (intent != null) {
         // -1 when the launching intent carries no AutoPlayTrack extra.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.pendingAutoPlay = false;
      // If the playlist manager is not already busy, the playlist is either loaded through it or
      // built directly from resources. If it is busy, its broadcast will deliver the list, and
      // only the flags and spinner are set up here.
      if (!Audioplayer_1592337116_28dfeba6fd_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592337116_28dfeba6fd_track_types, R.array.Audioplayer_1592337116_28dfeba6fd_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            // A normal start allows a saved list up to DateUtils.DAY_IN_MILLIS old (86,400,000
            // ms); if the info dialog was showing or a lookup was pending before recreation, 0 is
            // passed instead.
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoWasShowing ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else {
            // Non-expandable lists are built synchronously from the four resource arrays and shown
            // at once.
            final PlaylistBuilder builder = new PlaylistBuilder(this);
            builder.name = "Audioplayer_1592337116_28dfeba6fd/playlist_2";
            final PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1592337116_28dfeba6fd_track_files, R.array.Audioplayer_1592337116_28dfeba6fd_track_titles, R.array.Audioplayer_1592337116_28dfeba6fd_track_descriptions, R.array.Audioplayer_1592337116_28dfeba6fd_track_types);
            resourceBuilder.playlistType = PlaylistType.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.playlistId = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshPlaylistView();
         }
      }
      else {
         // After recreation the flags come from the bundle; on a fresh start they are worked out
         // from the resources.
         if (bundle == null) {
            this.needRefresh = Playlist.isExpandable(this, R.array.Audioplayer_1592337116_28dfeba6fd_track_types, R.array.Audioplayer_1592337116_28dfeba6fd_track_files);
            this.playlistExpandable = this.needRefresh;
         }
         if (Audioplayer_1592337116_28dfeba6fd_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }
      // The volume keys change playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The current display rotation is stored in pendingDisplayRotation.
      final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.pendingDisplayRotation = defaultDisplay.getRotation();
      }
      // -1 asks applyThemeColors to use the toolbar theme; onToolbarSwatchReady may apply a
      // specific colour later.
      this.applyThemeColors(-1);
   }
   
   /**
    * Dialog 2 shows track info and dialog 3 shows lookup progress; other ids go to super.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      switch (id) {
         case 2: {
            // The inflated view is kept, because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  Audioplayer_1592337116_28dfeba6fd.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audioplayer_1592337116_28dfeba6fd.this.showingTrackInfo = false;
               }
            }).create();
         }
         // Indeterminate progress dialog shown while the track info lookup runs.
         case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup and removes the dialog, so the next showDialog
            // creates a fresh one. With no task running, cancelling only closes it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  if (Audioplayer_1592337116_28dfeba6fd.this.trackInfoTask != null) {
                     Audioplayer_1592337116_28dfeba6fd.this.trackInfoTask.cancel(true);
                     Audioplayer_1592337116_28dfeba6fd.this.trackInfoTask = null;
                     Audioplayer_1592337116_28dfeba6fd.this.gettingTrackInfoItem = null;
                     Audioplayer_1592337116_28dfeba6fd.this.removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default: {
            return super.onCreateDialog(id);
         }
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // With the share action enabled, share is always shown as a toolbar icon; otherwise the item
      // is removed from the menu.
      if (this.showShareAction) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // Refresh stays in the menu only for expandable playlists, and a spinner requested before
      // the menu existed starts now.
      if (this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshSpinning) {
            this.startRefreshAnimation();
         }
      }
      else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Cancels any running lookup and drops the service reference, so late callbacks find nothing to
    * update.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.gettingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }
   
   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
      boolean handled;
      switch (menuItem.getItemId()) {
         // Always shows the no_current_track toast, whatever is playing.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh: {
            // Saves the scroll position before the refresh, so the rebuilt list opens at the same
            // row.
            this.saveListPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.repeat_mode_all: {
            handled = false;
            // Repeat choices act only when there is a playlist; otherwise they are reported as not
            // handled and passed to super.
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            handled = false;
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            handled = false;
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.share: {
            String text = "";
            // Prefers what the service is playing: its title, unless it is the no_track
            // placeholder, then a space and its URL. Otherwise the current item of this screen's
            // list is used, and with neither, the app name.
            if (this.audioService != null && this.audioService.hasTrack()) {
               final String currentTitle = this.audioService.getCurrentTitle();
               if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, currentTitle);
               }
               final AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasUrl()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.url;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId)) : text;
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            // Shuffle choices take effect here but still report false, so super also sees the
            // item.
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         }
         default: {
            handled = false;
            break;
         }
      }
      // Anything not handled here goes to super.
      return handled || super.onOptionsItemSelected(menuItem);
   }
   
   /**
    * Saves the list position on each pause, so returning or recreating the screen restores it.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingConfig = false;
   }
   
   /**
    * Fills the dialogs each time they are shown. For dialog 2, the title and five sections come
    * from the trackInfo fields; for dialog 3, the lookup that fills those fields is started.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               String text;
               // An empty title falls back to track_has_no_title, so the dialog is never headed by
               // nothing.
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  text = this.trackInfoTitle;
               }
               else {
                  text = this.getString(R.string.track_has_no_title);
               }
               titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when the text is
            // non-empty and hidden with GONE otherwise, so empty sections take no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the new text is laid out; scrolling
                     // at once would be limited by the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audioplayer_1592337116_28dfeba6fd.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
         if (gettingTrackInfoItem != null) {
            // Live streams get a status query unless their URL is the last one that gave none; in
            // that case the dialog opens at once with empty status info.
            if (gettingTrackInfoItem.source.isLiveStream()) {
               if (this.isNewBadHtml(gettingTrackInfoItem.url)) {
                  this.gettingTrackInfoItem = gettingTrackInfoItem;
                  final UrlInfoTask urlInfoTask = new UrlInfoTask(new InfoTask.ResultListener() {
                     @Override
                     public final void onObjectReady(final Object result) {
                        // a stream without usable status info is not queried again
                        if (result == null) {
                           Audioplayer_1592337116_28dfeba6fd.this.lastBadHtml = gettingTrackInfoItem.url;
                        }
                        Audioplayer_1592337116_28dfeba6fd.this.showTrackInfo(gettingTrackInfoItem, (ShoutcastInfo)result);
                     }
                  });
                  this.trackInfoTask = urlInfoTask;
                  urlInfoTask.execute(new String[] { gettingTrackInfoItem.url });
                  return;
               }
               // The same stream is not queried again, and the dialog shows only the item's title
               // and description.
               this.showTrackInfo(gettingTrackInfoItem, ShoutcastInfo.empty());
               return;
            }
            this.gettingTrackInfoItem = gettingTrackInfoItem;
            // For non-live items the lookup result is not read: the dialog shows the item's own
            // title and description once the task reports back.
            final InfoTask.ResultListener resultListener = new InfoTask.ResultListener() {
               @Override
               public final void onObjectReady(final Object result) {
                  // The result is posted to the handler, so the dialogs change on the thread that
                  // created the activity.
                  if (Audioplayer_1592337116_28dfeba6fd.this.handler != null) {
                     Audioplayer_1592337116_28dfeba6fd.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audioplayer_1592337116_28dfeba6fd.this.clearTrackInfo();
                           Audioplayer_1592337116_28dfeba6fd.this.removeDialog(3);
                           Audioplayer_1592337116_28dfeba6fd.this.trackInfoTitle = gettingTrackInfoItem.title;
                           Audioplayer_1592337116_28dfeba6fd.this.trackInfoArtist = "";
                           Audioplayer_1592337116_28dfeba6fd.this.trackInfoAlbum = "";
                           Audioplayer_1592337116_28dfeba6fd.this.trackInfoYear = "";
                           Audioplayer_1592337116_28dfeba6fd.this.trackInfoShoutcast = "";
                           Audioplayer_1592337116_28dfeba6fd.this.trackInfoDescription = gettingTrackInfoItem.description;
                           Audioplayer_1592337116_28dfeba6fd.this.updateTrackInfoDisplay();
                           Audioplayer_1592337116_28dfeba6fd.this.showingTrackInfo = true;
                           Audioplayer_1592337116_28dfeba6fd.this.showDialog(2);
                        }
                     });
                  }
               }
            };
            // Bundled assets are read through an AssetFileDescriptor; anything else is fetched by
            // URL.
            if (gettingTrackInfoItem.isLocalAsset()) {
               final AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
               this.trackInfoTask = assetInfoTask;
               try {
                  final String uri = gettingTrackInfoItem.url;
                  final String folder = this.playlist.folder;
                  // Example: folder music and URL a.mp3 give music/a.mp3; a null or empty folder
                  // uses a.mp3 as it stands.
                  final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                  return;
               }
               catch (IOException ex) {
                  // On an unreadable asset the lookup is dropped, the progress dialog closes and a
                  // toast shows the item's URL.
                  ex.printStackTrace();
                  this.clearTrackInfo();
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audioplayer_1592337116_28dfeba6fd.this.removeDialog(3);
                           Audioplayer_1592337116_28dfeba6fd.this.showToast(gettingTrackInfoItem.url);
                        }
                     });
                  }
                  return;
               }
            }
            final UrlFetchTask urlFetchTask = new UrlFetchTask(resultListener);
            this.trackInfoTask = urlFetchTask;
            urlFetchTask.execute(new String[] { gettingTrackInfoItem.url });
            return;
         }
         // No item means nothing to look up, so the progress dialog is just removed.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audioplayer_1592337116_28dfeba6fd.this.removeDialog(3);
               }
            });
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
         if (shuffleSubMenu != null) {
            // Checks the radio entries that match the current modes; any repeat mode other than
            // ONE_TRACK or ALL_TRACKS checks the off entry.
            final ShuffleMode shuffleMode = this.getShuffleMode();
            int shuffleChoiceId;
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
               shuffleChoiceId = R.id.shuffle_mode_off;
            }
            else {
               shuffleChoiceId = R.id.shuffle_mode_on;
            }
            final MenuItem shuffleChoice = shuffleSubMenu.findItem(shuffleChoiceId);
            if (shuffleChoice != null) {
               shuffleChoice.setChecked(true);
            }
         }
      }
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         final SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if (repeatSubMenu != null) {
            final RepeatMode repeatMode = this.getRepeatMode();
            int repeatChoiceId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK: {
                  repeatChoiceId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  repeatChoiceId = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  break;
               }
            }
            final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
            if (repeatChoice != null) {
               repeatChoice.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      // Codes 1, 2 and 3 become ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
      // as in setSoundWithPermission. The pending fields are cleared for every request code,
      // including ones passed to super.
      switch (requestCode) {
         case 1: {
            // Only one permission is requested, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      this.permissionRequestCode = -1;
      this.permissionItemIndex = -1;
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists are refreshed on return. An EXPANDED stored status expands again,
      // SAVED reloads with a day's maximum age, and any other status does nothing.
      if (this.playlistExpandable) {
         AdLoader.reset();
         final PlaylistStatus storedStatus = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getStoredStatus(this);
         if (storedStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (storedStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(final Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }
   
   @Override
   public void onResume() {
      super.onResume();
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being kept for a configuration change; onPause clears the mark
      // again.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(final Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // A running lookup's item is saved, so onCreate can treat the info dialog as pending after
      // recreation.
      if (this.gettingTrackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
      }
      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read only while the info dialog is open; otherwise the earlier value
      // is not written.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      // The keys written here must match the reads in onCreate.
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      bundle.putBoolean("NeedRefreshAction", this.needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }
   
   @Override
   public void onStart() {
      super.onStart();
      // Reads the player type again on each start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds the player with the START action, skipping it when a binding already exists or is
      // pending.
      if (!this.serviceBound && !this.bindingInProgress) {
         this.bindingInProgress = true;
         final Intent intent = new Intent("com.ixlerel.dev500880.app788845.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache binding is made each start until it connects.
      if (!this.cacheServiceBound) {
         this.bindService(new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered once per start and unregistered in onStop.
      // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
      if (this.audioServiceReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app788845.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.broadcast.ERROR");
         // CATEGORY_DEFAULT is added to each filter, so senders that tag their intents with it
         // also match.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }
      if (this.setRingtoneReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
         }
      }
      if (this.playlistManagerReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
         }
      }
      // Runs before any connection callback, so leftover state is cleared at once;
      // onServiceConnected refreshes the controls again after binding.
      this.updatePlayerUi();
   }
   
   @Override
   public void onStop() {
      super.onStop();
      // Expandable lists are saved on stop unless the manager is already saving or expanding.
      if (this.playlistExpandable && !Audioplayer_1592337116_28dfeba6fd_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }
      // The sync task is cancelled, so it does not post to a stopped screen.
      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }
      // Flags are cleared by hand because unbindService does not call onServiceDisconnected.
      if (this.serviceBound || this.bindingInProgress) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindingInProgress = false;
      }
      if (this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }
      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      // Views cached by lazy lookups are dropped, so the next start finds them again.
      this.trackTitleView = null;
      this.seekBar = null;
      // Stops any spinner, so a menu created later does not show stale progress.
      this.stopRefreshAnimation();
   }
   
   @Override
   protected void onToolbarSwatchReady(final int toolbarColor, final int actionColor) {
      // A toolbar colour of -1 leaves the controls' background unchanged; the action colour is
      // always passed on to applyThemeColors.
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }
      this.applyThemeColors(actionColor);
   }
   
   /**
    * Empty override, so nothing happens here when the user leaves.
    */
   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }
   
   /**
    * Off the UI thread, brings the cache record of every playlist item into line with the files on
    * disk and with the player's state. It returns whether any record changed, and onPostExecute
    * redraws the rows only in that case.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audioplayer_1592337116_28dfeba6fd activity;
      
      @Override
      protected final Object doInBackground(final Object[] params) {
         // The activity's fields are read without copying, apart from this first reference.
         final Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if (playlist != null && this.activity.audioCacheService != null) {
            final boolean storageAvailable = CachePrefs.isCacheEnabled();
            final boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
            // With a player bound, playback states are also reconciled; without one, only records
            // and files are compared.
            if (this.activity.audioService != null) {
               final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service plays another list, items are compared against AudioItem.empty()
               // instead of its current item, and the state update further down also requires
               // samePlaylist.
               final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               final int size = this.activity.playlist.size();
               // The loop checks for cancellation on each item, so onStop can end it partway.
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  final AudioItem item = this.activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }
                  final String uri = item.url;
                  final boolean isCurrent = item.matches(currentItem);
                  if (this.activity.audioCacheService.isCached(uri)) {
                     final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                     // A record marked downloaded whose file is missing, or whose cache is
                     // disabled, is marked incomplete.
                     if (cacheItem.downloaded) {
                        if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                           this.activity.audioCacheService.setComplete(uri, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // A record in the DOWNLOADED state that is not flagged as downloaded is
                        // completed when its file exists, and reset to NONE when it does not.
                        if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                           this.activity.audioCacheService.setComplete(uri, true);
                        }
                        else {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                     // The state is read from the fetched record object; whether setComplete or
                     // setStatus above also changed that object depends on AudioCacheService.
                     final CacheItem.CacheState state = cacheItem.state;
                     // Queued items are re-enqueued only when auto-caching is on. Live and
                     // non-cacheable items are never queued.
                     if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                        if (item.isRemote() && !item.source.isLiveStream()) {
                           this.activity.audioCacheService.enqueueDownload(item.url);
                        }
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        // A PLAYING or STREAMING record left on an item that is no longer current
                        // is set to STOPPED.
                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The current item gets the live state: STREAMING or PLAYING while playing,
                  // PAUSED when paused. Any other state leaves its record unchanged.
                  if (samePlaylist && isCurrent) {
                     CacheItem.CacheState newState;
                     if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                           newState = CacheItem.CacheState.STREAMING;
                        }
                        else {
                           newState = CacheItem.CacheState.PLAYING;
                        }
                     }
                     else {
                        if (!this.activity.audioService.isPaused()) {
                           continue;
                        }
                        newState = CacheItem.CacheState.PAUSED;
                     }
                     this.activity.audioCacheService.setStatus(uri, newState);
                     changed = true;
                  }
               }
            }
            else {
               final int size = this.activity.playlist.size();
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  final AudioItem item = this.activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }
                  final String uri = item.url;
                  if (this.activity.audioCacheService.isCached(uri)) {
                     final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                     // Without a player, only the downloaded flag is checked against the file. A
                     // record that is neither downloaded nor in the DOWNLOADED state is skipped
                     // and counts as no change.
                     if (cacheItem.downloaded) {
                        if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                           continue;
                        }
                        this.activity.audioCacheService.setComplete(uri, false);
                     }
                     else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                           this.activity.audioCacheService.setComplete(uri, true);
                        }
                        else {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     changed = true;
                  }
               }
            }
         }
         else if (this.activity.playlist != null) {
            final AudioCacheService service = this.activity.audioCacheService;
         }
         return changed;
      }
      
      @Override
      protected final void onCancelled() {
      }
      
      @Override
      protected final void onPostExecute(final Object result) {
         // doInBackground always returns a Boolean, so the unboxing here always succeeds.
         final boolean changed = (Boolean)result;
         // No redraw after cancellation, or when the list view is gone.
         if (!this.isCancelled() && changed && this.activity.playlistView != null) {
            final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   /**
    * Applies broadcasts from the player to the controls. Every broadcast, errors included, is
    * ignored unless the service holds this screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!Audioplayer_1592337116_28dfeba6fd.this.isCurrentPlaylistPlaying()) {
            return;
         }
         // The state extra must name a PlaybackState constant; valueOf throws for any other name
         // or null.
         if ("com.ixlerel.dev500880.app788845.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.STATE");
            intent.getIntExtra("com.ixlerel.dev500880.app788845.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows pause at once and resets the time, before the service reports any
               // position.
               case Preparing: {
                  if (Audioplayer_1592337116_28dfeba6fd.this.audioService != null) {
                     Audioplayer_1592337116_28dfeba6fd.this.setTrackTitle(Audioplayer_1592337116_28dfeba6fd.this.audioService.getCurrentTitle());
                  }
                  Audioplayer_1592337116_28dfeba6fd.this.updatePlayPauseButtons(true);
                  Audioplayer_1592337116_28dfeba6fd.this.stopBlinking();
                  if (Audioplayer_1592337116_28dfeba6fd.this.seekBar != null) {
                     Audioplayer_1592337116_28dfeba6fd.this.seekBar.setProgress(0);
                  }
                  Audioplayer_1592337116_28dfeba6fd.this.setCurrentTime("0:00");
                  break;
               }
               case Stopped: {
                  if (Audioplayer_1592337116_28dfeba6fd.this.seekBar == null) {
                     Audioplayer_1592337116_28dfeba6fd.this.seekBar = (SeekBar)Audioplayer_1592337116_28dfeba6fd.this.findViewById(R.id.seekbar);
                  }
                  if (Audioplayer_1592337116_28dfeba6fd.this.seekBar != null) {
                     Audioplayer_1592337116_28dfeba6fd.this.seekBar.setProgress(0);
                  }
                  Audioplayer_1592337116_28dfeba6fd.this.setCurrentTime("0:00");
                  Audioplayer_1592337116_28dfeba6fd.this.updatePlayPauseButtons(false);
                  Audioplayer_1592337116_28dfeba6fd.this.stopBlinking();
                  // Stopped clears the title, except when it already shows the no_track
                  // placeholder.
                  if (Audioplayer_1592337116_28dfeba6fd.this.statusText != null && !Audioplayer_1592337116_28dfeba6fd.this.statusText.equals(Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.no_track))) {
                     Audioplayer_1592337116_28dfeba6fd.this.setTrackTitle("");
                  }
                  break;
               }
               // Playing refreshes the whole UI, which also starts position polling.
               case Playing: {
                  Audioplayer_1592337116_28dfeba6fd.this.updatePlayerUi();
                  Audioplayer_1592337116_28dfeba6fd.this.updatePlayPauseButtons(true);
                  Audioplayer_1592337116_28dfeba6fd.this.stopBlinking();
                  break;
               }
               // Paused shows play and starts the blinking time label.
               case Paused: {
                  Audioplayer_1592337116_28dfeba6fd.this.updatePlayPauseButtons(false);
                  if (Audioplayer_1592337116_28dfeba6fd.this.blinker != null) {
                     Audioplayer_1592337116_28dfeba6fd.this.blinker.start();
                  }
                  break;
               }
               default: {
                  break;
               }
            }
            // Every state change redraws the rows, so row icons follow playback.
            final RecyclerView.Adapter adapter = Audioplayer_1592337116_28dfeba6fd.this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.ixlerel.dev500880.app788845.broadcast.POSITION_CHANGED".equals(action)) {
            // Position pushes update the bar and label directly, alongside the one-second polling.
            if (Audioplayer_1592337116_28dfeba6fd.this.seekBar != null) {
               final int position = intent.getIntExtra("com.ixlerel.dev500880.app788845.extra.SEEK_POSITION", 0);
               Audioplayer_1592337116_28dfeba6fd.this.seekBar.setProgress(position);
               Audioplayer_1592337116_28dfeba6fd.this.setCurrentTime(TimeFormat.format(position));
            }
         }
         else if ("com.ixlerel.dev500880.app788845.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText;
            // An empty text shows no_track; a real text that arrives while the service is stopped
            // blanks the title instead, unless it already shows no_track.
            if ((nowPlayingText = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.NOW_PLAYING_TEXT")) == null || nowPlayingText.length() == 0) {
               nowPlayingText = Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.no_track);
            }
            else if (Audioplayer_1592337116_28dfeba6fd.this.audioService != null && Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audioplayer_1592337116_28dfeba6fd.this.statusText != null && !Audioplayer_1592337116_28dfeba6fd.this.statusText.equals(Audioplayer_1592337116_28dfeba6fd.this.getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            Audioplayer_1592337116_28dfeba6fd.this.setTrackTitle(nowPlayingText);
         }
         else if (!"com.ixlerel.dev500880.app788845.broadcast.TRACK_CHANGED".equals(action)) {
            // Error text replaces the title; a missing message leaves the title unchanged.
            // TRACK_CHANGED takes no action.
            if ("com.ixlerel.dev500880.app788845.broadcast.ERROR".equals(action)) {
               final String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audioplayer_1592337116_28dfeba6fd.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }
   
   /**
    * Takes playlists produced by the playlist manager service and puts them on screen and into the
    * player; a NOT_LOADED result asks for an expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before this.playlist is replaced, so it compares against the old list.
            // Example: a service with no list gives true and the new list is pushed; a service
            // playing another screen's list gives false, and that playback is left alone.
            final boolean updateService = Audioplayer_1592337116_28dfeba6fd.this.audioService != null && (Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaylist() == null || Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist));
            // The saved modes are read first and then applied to the loaded list, so the user's
            // choice wins over whatever the file stored.
            final RepeatMode repeatMode = Audioplayer_1592337116_28dfeba6fd.this.getRepeatMode();
            final ShuffleMode shuffleMode = Audioplayer_1592337116_28dfeba6fd.this.getShuffleMode();
            final Playlist currentPlaylist = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               Audioplayer_1592337116_28dfeba6fd.this.playlist = currentPlaylist;
               Audioplayer_1592337116_28dfeba6fd.this.playlist.repeatMode = repeatMode;
               Audioplayer_1592337116_28dfeba6fd.this.playlist.shuffleMode = shuffleMode;
               // Syncing, redrawing and re-tinting run in this order so the adapter and indicators
               // see the list already reconciled with the service.
               Audioplayer_1592337116_28dfeba6fd.this.syncServicePlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist);
               Audioplayer_1592337116_28dfeba6fd.this.refreshPlaylistView();
               Audioplayer_1592337116_28dfeba6fd.this.updateShuffleIndicator(Audioplayer_1592337116_28dfeba6fd.this.getShuffleMode());
               Audioplayer_1592337116_28dfeba6fd.this.updateRepeatIndicator(Audioplayer_1592337116_28dfeba6fd.this.getRepeatMode());
               // The loaded list is saved again after the user's modes are applied to it.
               Audioplayer_1592337116_28dfeba6fd.this.savePlaylist();
               if (updateService) {
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.setPlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist);
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.startIndex = 0;
               }
               // Refreshes the controls and resumes blinking if the service is paused on this
               // list.
               Audioplayer_1592337116_28dfeba6fd.this.updatePlayerUi();
               if (Audioplayer_1592337116_28dfeba6fd.this.audioService != null && Audioplayer_1592337116_28dfeba6fd.this.isCurrentPlaylistPlaying() && Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audioplayer_1592337116_28dfeba6fd.this.blinker != null) {
                  Audioplayer_1592337116_28dfeba6fd.this.blinker.start();
               }
            }
         }
         else if ("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the list is rebuilt from resources through the
            // manager.
            Audioplayer_1592337116_28dfeba6fd.this.expandPlaylist();
         }
         else if ("com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean updateService = Audioplayer_1592337116_28dfeba6fd.this.audioService != null && (Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaylist() == null || Audioplayer_1592337116_28dfeba6fd.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist));
            final RepeatMode repeatMode = Audioplayer_1592337116_28dfeba6fd.this.getRepeatMode();
            final ShuffleMode shuffleMode = Audioplayer_1592337116_28dfeba6fd.this.getShuffleMode();
            final Playlist currentPlaylist = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               Audioplayer_1592337116_28dfeba6fd.this.playlist = currentPlaylist;
               Audioplayer_1592337116_28dfeba6fd.this.playlist.repeatMode = repeatMode;
               Audioplayer_1592337116_28dfeba6fd.this.playlist.shuffleMode = shuffleMode;
               Audioplayer_1592337116_28dfeba6fd.this.syncServicePlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist);
               Audioplayer_1592337116_28dfeba6fd.this.refreshPlaylistView();
               Audioplayer_1592337116_28dfeba6fd.this.updateShuffleIndicator(Audioplayer_1592337116_28dfeba6fd.this.getShuffleMode());
               Audioplayer_1592337116_28dfeba6fd.this.updateRepeatIndicator(Audioplayer_1592337116_28dfeba6fd.this.getRepeatMode());
               // Same steps as for a loaded list, without an extra save, because the expand
               // request already asked the manager to save.
               if (updateService) {
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.setPlaylist(Audioplayer_1592337116_28dfeba6fd.this.playlist);
                  Audioplayer_1592337116_28dfeba6fd.this.audioService.startIndex = 0;
               }
            }
            // Any EXPANDED broadcast ends the spinner, even when no current playlist was
            // available.
            Audioplayer_1592337116_28dfeba6fd.this.stopRefreshAnimation();
         }
         else if (!"com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING acts, stopping the spinner; other error statuses are ignored,
            // and a missing status is skipped.
            final String status = intent.getStringExtra("com.ixlerel.dev500880.app788845.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_EXPANDING: {
                     Audioplayer_1592337116_28dfeba6fd.this.stopRefreshAnimation();
                     break;
                  }
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!"com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlerel.dev500880.app788845.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}
