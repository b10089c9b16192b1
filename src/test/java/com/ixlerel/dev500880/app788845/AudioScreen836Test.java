/*
 * Drives the first audio player screen under Robolectric, with the AudioService and audio cache
 * from the support object bound, starting from its shipped playlist or from one a test gives it.
 * The click, menu and choose helpers each call runStartedServices after acting, so the work the
 * screen started has finished before a test asserts on the panel, rows, dialogs or stored sounds.
 * Tests that need a network start their own local HTTP servers and stop them in finally. setUp
 * passes the asset and REMOTE to addMedia before any test starts the screen, and tearDown closes
 * the support object.
 */
package com.ixlerel.dev500880.app788845;

import static com.ixlerel.dev500880.app788845.AudioScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The first audio player screen as a user drives it, with AudioService and the audio cache bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreen836Test {

    /**
     * REMOTE is the location of the second shipped row, Sample, as the share test shows.
     */
    private static final String REMOTE = "https://example.com/audio/sample.mp3";
    private static final Class<Audioplayer_1592336836_2f7a0c2ff1> SCREEN = Audioplayer_1592336836_2f7a0c2ff1.class;

    private final AudioScreenTestSupport support = new AudioScreenTestSupport();
    private ActivityController<Audioplayer_1592336836_2f7a0c2ff1> controller;
    private Audioplayer_1592336836_2f7a0c2ff1 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        addMedia("asset", REMOTE);
    }

    @After
    public void tearDown() {
        support.close();
    }

    private void start() {
        // This screen's list is its recyclerView field. Unlike the podcast screen's test, start
        // does not run services itself; each test or helper does that.
        controller = support.start(SCREEN);
        screen = controller.get();
        list = screen.recyclerView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String row(int position, int id) {
        // Forces a layout so rows changed since the last pass get view holders; otherwise
        // findViewHolderForAdapterPosition could return null.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Clicks the view and runs what it started. */
    private void click(View view) {
        view.performClick();
        // Runs the services the click started, so playback changes have landed before the caller
        // reads the panel.
        support.runStartedServices();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    private void tapRow(int position) {
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Picks an options menu item and runs what it started. */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        support.runStartedServices();
    }

    /** Picks a row's context menu entry and runs what it started. */
    private void choose(int position, String entry) {
        chooseRowAction(list, position, entry);
        support.runStartedServices();
    }

    /** The panel: title, times, and which of play and pause shows. */
    private String panel() {
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
    }

    @Test
    public void opensWithItsPlaylistAndTheIdlePanel() {
        start();
        // Three shipped rows: Silence, Sample and Example Radio.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Silence", row(0, R.id.row_title));
        assertEquals("One second of silence shipped with the app", row(0, R.id.row_description));
        assertEquals("Example Radio", row(2, R.id.row_title));
        assertEquals("No track 0:00/0:00 play", panel());
        // The seek bar stays disabled until a track is loaded.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsWork() {
        start();
        tapRow(0);
        assertEquals("Silence 0:00/0:02 pause", panel());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled() && seekBar.getMax() == 2000);
        // The playing row is activated and its state text reads "Playing".
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals("Playing", row(0, R.id.row_state));

        // Advancing one second of looper time moves the panel to 0:01 while pause still shows.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("Silence 0:01/0:02 pause", panel());
        click(R.id.pause);
        assertEquals("Silence 0:01/0:02 play", panel());
        int position = support.audio.getPosition();
        click(R.id.play);
        // Play continues from the paused position instead of restarting the track.
        assertTrue(support.audio.isPlaying() && support.audio.getPosition() >= position);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertTrue(support.audio.getPosition() >= 1500);
        click(R.id.next);
        // Next from Silence goes to Sample, the following row.
        assertEquals("Sample 0:00/0:02 pause", panel());
        click(R.id.prev);
        assertEquals("Silence 0:00/0:02 pause", panel());
        click(R.id.stop);
        assertEquals(" 0:00/0:02 play", panel());
    }

    /** The checked radio items of the options menu and the repeat icon's resource. */
    private String modes() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        String checked = "";
        for (int id : new int[]{R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode_off,
                R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            checked += menu.findItem(id).isChecked() ? menu.findItem(id).getTitle() + "," : "";
        }
        return checked + shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private String tap(int indicator) {
        click(indicator);
        return ShadowToast.getTextOfLatestToast() + " " + modes();
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        start();
        int one = R.drawable.ic_repeat_one_black_24dp, all = R.drawable.ic_repeat_black_24dp;
        // A second tap on shuffle turns it back off; repeat cycles off, current track, all tracks,
        // off.
        assertEquals("Shuffle is on On,Off," + all, tap(R.id.indicator_shuffle));
        assertEquals("Repeating the current track On,Current track," + one, tap(R.id.indicator_repeat));
        assertEquals("Repeating all tracks On,All tracks," + all, tap(R.id.indicator_repeat));
        assertEquals("Repeat is off On,Off," + all, tap(R.id.indicator_repeat));
        assertEquals("Shuffle is off Off,Off," + all, tap(R.id.indicator_shuffle));
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals("On,Current track," + one, modes());
        // The modes chosen in the menu survive destroying and restarting the screen.
        controller.pause().stop().destroy();
        start();
        assertEquals("On,Current track," + one, modes());
    }

    /** Track info of a row, from its dialog (closed with OK): title|stream status|description. */
    private String trackInfo(int position) throws Exception {
        chooseRowAction(list, position, "Track info");
        // The status lookup finishes asynchronously here, so this waits for the dialog's flag
        // instead of assuming it is set.
        waitFor(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK clears showingTrackInfo, so the next call can wait on the flag again.
        assertFalse(screen.showingTrackInfo);
        return (screen.trackInfoTitle + "|" + screen.trackInfoShoutcast + "|" + screen.trackInfoDescription)
                .replace(System.lineSeparator(), "/");
    }

    @Test
    public void trackInfoShowsStreamStatusOrTitleAndDescription() throws Exception {
        AtomicInteger liveRequests = new AtomicInteger(), deadRequests = new AtomicInteger();
        // From this body: listeners 12, unique 9, peak 30, max 100 and bitrate 128, as the first
        // assertion traces.
        HttpServer live = serve(bytes("<html><body>12,1,30,100,9,128,Band - Song</body></html>"), liveRequests);
        // Passing null as the body gives a server whose answer carries no status, the offline
        // stream case.
        HttpServer dead = serve(null, deadRequests);
        try {
            // Rows: the shipped asset, a live stream on one server and a stream on the silent
            // server.
            support.givePlaylist(SCREEN, new String[]{"silence.wav", "Silence", "Shipped", "asset"},
                    new String[]{url(live, "/;stream"), "Radio", "Live", "shoutcast"},
                    new String[]{url(dead, "/"), "Dead Radio", "Gone", "shoutcast"});
            start();
            assertEquals("Radio//Band - Song|Stream is online/Listeners: 12 (9 unique)/Peak listeners: 30"
                    + "/Max listeners: 100/Bitrate: 128 kbps|Live", trackInfo(1));
            // Robolectric prepares a managed dialog only when it creates it: its views show the first.
            TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            // The dialog's text view still holds the first stream's status, even though the
            // screen's fields have moved on.
            assertTrue(shown.getText().toString().endsWith("Bitrate: 128 kbps"));
            assertEquals("Silence||Shipped", trackInfo(0));
            assertEquals("Dead Radio||Gone", trackInfo(2));
            int asked = deadRequests.get();
            assertEquals("Dead Radio||Gone", trackInfo(2));
            // The silent stream was asked at least once and not again on the repeat, and the live
            // stream only once overall.
            assertTrue(asked > 0 && asked == deadRequests.get() && liveRequests.get() == 1);
        } finally {
            live.stop(0);
            dead.stop(0);
        }
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) support.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), mode);
    }

    /** The size of the type's default sound, -1 without one. */
    private int defaultSound(int type) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(support.app, type);
        if (uri == null) {
            return -1;
        }
        // The whole stream is read so its length can be compared with the asset's size.
        try (InputStream in = support.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void setsSoundsAfterAskingForThePermissions() throws Exception {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The byte count every stored sound must match when read back, so each one must be a full
        // copy of the asset.
        int silenceBytes = 8044;
        shadowOf(support.app).grantPermissions(storage);
        start();
        // Storage is already granted, so the notification sound is set without any prompt.
        choose(0, "Set as notification sound");
        assertEquals(silenceBytes, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        choose(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage now denied, the screen asks for it before setting the ringtone.
        shadowOf(support.app).denyPermissions(storage);
        choose(0, "Set as ringtone");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(storage, request.requestedPermissions[0]);
        shadowOf(support.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the services that the permission result started, which perform the copy.
        support.runStartedServices();
        assertEquals(silenceBytes, defaultSound(RingtoneManager.TYPE_RINGTONE));

        // With write settings errored, the alarm needs the settings screen first and stays unset
        // (-1) until the result comes back.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(-1, defaultSound(RingtoneManager.TYPE_ALARM));
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        support.runStartedServices();
        assertEquals(silenceBytes, defaultSound(RingtoneManager.TYPE_ALARM));
    }

    private String shared() {
        // Reads the next activity started on the application rather than on the screen.
        Intent sent = shadowOf(support.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        start();
        choose(1, "Share");
        assertEquals("Listening to Sample " + REMOTE, shared());
        menu(R.id.share);
        // With nothing playing, the share menu item sends the app's name.
        assertEquals("Listening to " + AppInfo.getName(screen, AppInfo.getDefaultId(screen)), shared());
        tapRow(0);
        menu(R.id.share);
        // Once Silence is playing, the share menu sends only its title, with no location appended.
        assertEquals("Listening to Silence", shared());
    }

    @Test
    public void goToCurrentTrackToastsAndStopStops() {
        start();
        tapRow(0);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, support.audio.getPlaybackState());
    }

    /** The row's own actions, after the screen's entries (info, three sounds, share). */
    private List<String> actions(int position) {
        List<String> entries = rowActions(list, position);
        // Drops the five entries every row shares; a row with fewer entries would make subList
        // throw.
        return entries.subList(5, entries.size());
    }

    /** The last intent that the app started for FileDownloader. */
    private Intent toDownloader() {
        Intent found = null;
        for (Intent intent : support.runStartedServices()) {
            // Keeps the last matching intent, so this returns null if FileDownloader was never
            // started.
            found = intent.getComponent().getClassName().equals(FileDownloader.class.getName()) ? intent : found;
        }
        return found;
    }

    @Test
    public void rowActionsDownloadDeleteAndPlay() throws Exception {
        HttpServer files = serve(bytes("ID3 audio"), new AtomicInteger());
        try {
            String song = url(files, "/song.mp3");
            support.givePlaylist(SCREEN, new String[]{"silence.wav", "Silence", "Shipped", "asset"},
                    new String[]{song, "Song", "A file", "remote"},
                    new String[]{url(files, "/later.mp3"), "Later", "Another file", "remote"});
            start();
            assertEquals(Arrays.asList("Download", "Download later", "Stream"), actions(1));
            // Called without choose, so the downloader intent can be captured and run by hand
            // below.
            chooseRowAction(list, 1, "Download");
            Intent download = toDownloader();
            Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
            // The cache map gives the file the download wrote; addMedia then lets the player
            // prepare that local file.
            String path = AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(song);
            addMedia(path);
            // idle delivers the download's completion, and running the started services then
            // begins playback from the file.
            idle();
            support.runStartedServices();
            assertEquals("Song", text(R.id.track_title));
            assertTrue(support.audio.isPlaying() && !support.audio.isStreaming());
            // A downloaded, playing row offers playback controls and Delete download in place of
            // the download entries.
            assertEquals(Arrays.asList("Pause", "Stop", "Reset position", "Delete download"), actions(1));

            choose(1, "Pause");
            assertEquals("Paused", row(1, R.id.row_state));
            choose(1, "Reset position");
            // Reset position sets the position to exactly 0 while paused.
            assertEquals(0, support.audio.getPosition());
            choose(1, "Stop");
            // After stop, the row state falls back to "Downloaded".
            assertEquals("Downloaded", row(1, R.id.row_state));
            choose(1, "Delete download");
            // Deletion happens asynchronously, so this waits until the file is gone before
            // checking that the download actions are back.
            waitFor(() -> !new File(path).exists());
            assertEquals(Arrays.asList("Download", "Download later", "Stream"), actions(1));

            choose(2, "Download later");
            // A queued download offers only Cancel download and Stream.
            assertEquals(Arrays.asList("Cancel download", "Stream"), actions(2));
            chooseRowAction(list, 2, "Cancel download");
            assertEquals(APP + "FileDownloader.action.CANCEL", toDownloader().getAction());
            choose(0, "Play");
            assertEquals("Silence", text(R.id.track_title));
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void anAutoplayTrackPlaysWhenThePlaylistLoadsAfterTheServiceConnected() throws Exception {
        // The manager loads this same file name: the screen's simple name plus "_playlist.json".
        String file = SCREEN.getSimpleName() + "_playlist.json";
        Playlist saved = new Playlist.PlaylistBuilder(SCREEN.getName(), SCREEN.getSimpleName() + "/playlist_1")
                .addTracks(new String[]{"silence.wav"}, new String[]{"Silence"}, new String[]{"Shipped"}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(support.app, file);
        // the playlist manager is still loading when the screen opens, and the idle service connects first
        support.app.getSharedPreferences(APP + SCREEN.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        controller = support.start(SCREEN, new Intent(support.app, SCREEN).putExtra("AutoPlayTrack", 0));
        screen = controller.get();
        // The load is run by hand after the screen has opened, then idle delivers its result and
        // the started services connect.
        Intent load = Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.createLoadIntent(support.app, file);
        Robolectric.buildService(Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        support.runStartedServices();
        // Clears the static playlist so later tests load their own.
        Audioplayer_1592336836_2f7a0c2ff1_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Silence 0:00/0:02 pause", panel());
    }

    @Test
    public void onConnectingTheCacheADownloadWhoseFileIsGoneIsDroppedFromTheRows() throws Exception {
        // The map claims REMOTE is fully cached at a path that does not exist; putCacheMap stores
        // it where the cache service reads it on connect.
        AudioCacheMap cached = new AudioCacheMap();
        cached.setPath(REMOTE, "/gone/sample.mp3");
        cached.setComplete(REMOTE, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cached);
        start();
        // The check runs asynchronously once the cache connects; after it, row 1 offers the
        // download actions again.
        waitFor(() -> !cached.isCached(REMOTE));
        assertEquals(Arrays.asList("Download", "Download later", "Stream"), actions(1));
    }
}
