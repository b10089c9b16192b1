/*
 * Runs one set of tests against each of five playlist manager classes, which are found by
 * reflection as the screen name plus "_PlaylistManager". Each manager takes and sends actions
 * under its own screen-based prefix, while all of them share one extras prefix. Their statics
 * (current playlist, stored status, isExpanding) are called reflectively with a null receiver. The
 * stored-status method has a different name in each class, so it comes in as the second parameter.
 * setUp registers a broadcast collector and resets the current playlist, and every test runs
 * onHandleIntent itself and then idles the main looper so the results arrive in broadcasts.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the five playlist managers, driven through its own intents and statics.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this one prefix for every manager, unlike actions and broadcasts, which are built
     * by prefix().
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1592336404_99dac214e0", "getStatus"},
                {"Audioplayer_1592336836_2f7a0c2ff1", "getSavedStatus"},
                {"Audioplayer_1592337116_28dfeba6fd", "getStoredStatus"},
                {"Audioplayer_1592337971_238e813ede", "readStatus"},
                {"Audioplayer_1592338309_e7761f7468", "getStatus"},
        });
    }

    private final String screen;
    private final String statusQuery;
    private final Class<?> managerClass;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    public PlaylistManagerTest(String screen, String statusQuery) throws ClassNotFoundException {
        this.screen = screen;
        this.statusQuery = statusQuery;
        // A screen without a matching manager class fails here, when the runner builds the test
        // instance.
        this.managerClass = Class.forName("com.ixlerel.dev500880.app788845." + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Every test starts from an empty playlist whose id is "test.<screen>". The expand
        // broadcast must report this same id.
        setCurrent(new Playlist.PlaylistBuilder("test." + screen, screen + "/playlist").build());
    }

    @Test
    public void expandLoadSaveAndCancel() throws Exception {
        // Expanding with SAVE_AFTER_EXPANDING gives PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        // The resulting playlist has 3 tracks, the first titled "Silence", and its stored status
        // is SAVED.
        handle(newManager(), expand());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("test." + screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(3, current().size());
        assertEquals("Silence", current().getItem(0).title);
        assertEquals(PlaylistStatus.SAVED, storedStatus());

        // Clearing the current playlist means LOAD has to rebuild it from the saved file, which
        // leaves the status FRESH and the same id.
        setCurrent(null);
        handle(newManager(), action("LOAD"));
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", broadcasts.get(2).getAction());
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertEquals("test." + screen, current().id);
        assertEquals("https://example.com/audio/sample.mp3", current().getUrl(1));

        // This putExtra replaces the FILENAME that action() set, so the playlist is written to
        // copy.json instead.
        handle(newManager(), action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(3).getAction());
        assertTrue(new File(app.getFilesDir(), "copy.json").exists());

        // a file built more than a day ago is stale; one that is missing is not found
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90,000,000 ms, which is more than a day's 86,400,000, so the next
        // LOAD must report STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        handle(newManager(), action("LOAD"));
        assertNotLoaded(broadcasts.get(4), PlaylistStatus.STALE);
        assertEquals(PlaylistStatus.STALE, storedStatus());
        // A file name that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND, the sixth
        // broadcast at index 5.
        handle(newManager(), action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertNotLoaded(broadcasts.get(5), PlaylistStatus.NOT_FOUND);

        // The CANCEL and the LOAD go to the same instance, with the cancel first, so LOAD ends in
        // an ERROR broadcast with CANCELLED_LOADING and expansion is reported as not running.
        IntentService manager = newManager();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(manager, action("LOAD"));
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(6).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(6).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
        assertFalse((Boolean) managerClass.getDeclaredMethod("isExpanding", ContextWrapper.class).invoke(null, app));
    }

    @Test
    public void loadOfFileThatIsNoPlaylistEndsInError() throws Exception {
        // Text that is not a playlist file makes LOAD report PLAYLIST_NOT_LOADED with
        // ERROR_LOADING and store that status.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        handle(newManager(), action("LOAD"));
        assertNotLoaded(broadcasts.get(0), PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
        // When a cancel comes before the expand, only one broadcast is sent, carrying
        // CANCELLED_EXPANDING, with no EXPANDED or SAVED after it.
        IntentService manager = newManager();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(manager, expand());
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
    }

    /**
     * Every manager is fed the resource arrays of screen Audioplayer_1592336836_2f7a0c2ff1, so the
     * expected 3 tracks and "Silence" hold for all five.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1592336836_2f7a0c2ff1_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592336836_2f7a0c2ff1_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void assertNotLoaded(Intent broadcast, PlaylistStatus status) {
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private String prefix() {
        return "com.ixlerel.dev500880.app788845." + screen + ".PlaylistManager.";
    }

    private Intent action(String name) {
        // The intent is explicit for managerClass and always carries FILENAME = test_playlist.json
        // unless a test replaces it.
        return new Intent(prefix() + "action." + name, null, app, managerClass).putExtra(EXTRA + "FILENAME", FILE);
    }

    @SuppressWarnings("unchecked")
    private IntentService newManager() {
        return Robolectric.buildService((Class<IntentService>) managerClass).create().get();
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod only finds onHandleIntent if managerClass overrides it itself.
        // setAccessible lifts the access check on that protected method.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus storedStatus() throws Exception {
        // The status method is static, so it is invoked with a null receiver and the application
        // passed in as the ContextWrapper.
        return (PlaylistStatus) managerClass.getDeclaredMethod(statusQuery, ContextWrapper.class).invoke(null, app);
    }

    private Playlist current() throws Exception {
        // current() fails the test at once if no playlist is set, instead of letting a later call
        // throw a NullPointerException.
        Playlist playlist = (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertNotNull(playlist);
        return playlist;
    }

    private void setCurrent(Playlist playlist) throws Exception {
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }
}
