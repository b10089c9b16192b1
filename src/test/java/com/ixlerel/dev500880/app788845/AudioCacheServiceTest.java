/*
 * Robolectric tests for the audio cache service and its helper services: the downloader, the saver
 * and the updater. They run against a local HttpServer that serves 3000-byte bodies. Helper
 * services started by the cache service are not run automatically. Tests take each started intent
 * from the shadow application, call its onHandleIntent directly, and then idle the main looper so
 * results and broadcasts arrive. One local receiver records every broadcast in heard. The latches
 * requested and release let a test hold a server request, a save or a write while it issues
 * further commands. tearDown clears the static cache map registry so each test starts empty.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by actions, extras and class names. Every lookup appends to it, as in P +
     * "extra.FILENAME".
     */
    private static final String P = "com.ixlerel.dev500880.app788845.";
    /**
     * Every cache file name the tests use, so tearDown can drop each one from the static registry.
     */
    private static final String[] FILES = {"audio_cache.dat", "other.dat", "saved.dat", "old_cache.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Keeps every built service controller so tearDown can destroy all of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Counts every request the server receives. cachedUrlIsNotFetchedAgain uses it to prove a
     * second fetch never happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * requested opens when a held operation has begun, and release lets it continue. Both are
     * one-shot, so a test can hold only one operation.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask's background part runs at once; its result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes any free port on the loopback address; base records the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.incrementAndGet();
            // Only /slow.mp3 is held. It counts down before waiting, so the test knows the request
            // has reached the server.
            if (path.equals("/slow.mp3")) {
                requested.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = new byte[3000];
            // /page.mp3 is sent as text/html and /missing.mp3 with status 404, both still with a
            // 3000-byte body. Every other path gets 3000 bytes of audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        // Adding the default category lets broadcasts that carry it still match. One filter covers
        // every action the tests inspect.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        for (String name : new String[]{"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCacheSaver.broadcast." + name);
            filter.addAction(P + "AudioCacheUpdater.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening release first lets a request or worker that is still held finish rather than
        // wait out its 20-second timeout.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test, so its receivers must go with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        // The registry is static, and the next test stands for a new process.
        for (String name : FILES) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private static void idle() {
        // Runs everything posted to the main looper, which is where local broadcasts and deferred
        // AsyncTask results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService service() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private static Intent command(String action, String extra, String value) {
        // command("DOWNLOAD", "FROM_URI", url) gives the action P + "AudioCache.action.DOWNLOAD"
        // with url under the extra P + "extra.FROM_URI".
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private Intent next() {
        // Pops the oldest service-start intent recorded by the shadow application, or null when
        // none are left.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs a started helper service's intent on its worker as Android would, then the main looper. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // The helper is built with its intent and created, then its protected onHandleIntent is
        // called by reflection on the test thread, so the whole request finishes before run
        // returns.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service helper = Robolectric.buildService(type, intent).create().get();
        ReflectionHelpers.callInstanceMethod(helper, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        idle();
    }

    private void drain() throws Exception {
        // Running one intent can start further services, so the loop keeps pulling until the queue
        // is empty.
        for (Intent intent = next(); intent != null; intent = next()) {
            run(intent);
        }
    }

    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            // Matches only AudioCache broadcasts. FileDownloader and helper broadcasts are counted
            // by cancels and reports instead.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = heard(action);
        // Throws IndexOutOfBoundsException when no broadcast with that action arrived, which fails
        // the test at that point.
        return found.get(found.size() - 1);
    }

    private int cancels() {
        int count = 0;
        for (Intent intent : heard) {
            // Counts FileDownloader CANCELLED broadcasts, which heard(action) cannot see.
            count += intent.getAction().equals(P + "FileDownloader.broadcast.CANCELLED") ? 1 : 0;
        }
        return count;
    }

    /** What a helper service reported, with each request's FILENAME, once count reports came. */
    private List<String> reports(String helper, int count) throws Exception {
        List<String> found = new ArrayList<>();
        // Polls every 20 ms for up to 10 s, rebuilding the list on each pass, because workers
        // report on their own threads and the main looper must be idled before the broadcasts
        // arrive. The action P + "AudioCacheSaver.broadcast.SAVED" with FILENAME "other.dat"
        // becomes "SAVED other.dat". At the deadline it returns whatever was found, so the
        // assertion shows the shortfall.
        for (long deadline = System.currentTimeMillis() + 10000; found.size() < count && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            idle();
            found.clear();
            for (Intent intent : heard) {
                if (intent.getAction().startsWith(P + helper + ".broadcast.")) {
                    found.add(intent.getAction().substring((P + helper + ".broadcast.").length()) + " " + intent.getStringExtra(P + "extra.FILENAME"));
                }
            }
        }
        return found;
    }

    /** Holds the cache file write until the test releases it. */
    public static class SlowUpdater extends AudioCacheUpdater {
        /**
         * Static so a test can set the latches before Robolectric builds the instance by class.
         */
        static CountDownLatch writing;
        static CountDownLatch release;

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            writing.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return super.openFileOutput(name, mode);
        }
    }

    private File download(AudioCacheService service, String url) throws Exception {
        // Runs the one downloader that the command starts, then returns the file named by the last
        // DOWNLOADED broadcast.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 1);
        run(next());
        return new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadReportsStatusProgressAndPlays() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = service();
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // This PendingIntent wraps a PLAY service intent. The last assertion expects that intent
        // to be started once the download ends.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // Starting a download puts the service in the foreground before any downloader runs.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", foreground.extras.getString(Notification.EXTRA_TITLE));
        final List<Notification> progress = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification the service updated.
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);
        // The downloader runs synchronously, so every progress broadcast, and the notification
        // snapshot taken on each, happens inside this call.
        run(next());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);

        List<String> states = new ArrayList<>();
        for (Intent intent : heard("STATUS_CHANGE")) {
            states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        Intent done = last("DOWNLOADED");
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        // The server's body is 3000 bytes, so both the file length and the progress maximum equal
        // it.
        assertEquals(3000, file.length());
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(service.getItem(url).downloaded);
        assertEquals(3000, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), progress.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(P + "audio.action.PLAY", next().getAction());
    }

    @Test
    public void cachedUrlIsNotFetchedAgain() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = service();
        File file = download(service, url);
        // The same URL again with a new start id; the cached copy answers at once.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 2);
        idle();

        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No downloader is started, and the server saw only the first download's request.
        assertNull(next());
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsOnlyTheRunningSave() throws Exception {
        // Installs a cache map whose save blocks on the latches, so the first save stays held
        // while later requests queue behind it.
        AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, CacheTask task) throws IOException {
                requested.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                super.save(context, filename, task);
            }
        });
        AudioCacheService.putCacheMap("other.dat", new AudioCacheMap());
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "audio_cache.dat");
        // The saver's worker runs on its own thread here, so the test waits on requested until the
        // save of audio_cache.dat is held.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // A second save and then a cancel are both queued behind the held first save.
        saver.get().onStartCommand(new Intent(save).putExtra(P + "extra.FILENAME", "other.dat"), 0, 2);
        saver.get().onStartCommand(new Intent(P + "AudioCacheSaver.action.CANCEL"), 0, 3);
        // Android ends a service that stopped itself, and with it the requests queued for its worker.
        if (shadowOf(saver.get()).isStoppedBySelf()) {
            saver.destroy();
        }
        release.countDown();

        // The CANCEL request, which names no file, ends on the worker too.
        assertEquals("[CANCELLED audio_cache.dat, SAVED other.dat, ERROR null]", reports("AudioCacheSaver", 3).toString());
        // The later save still runs to the end and writes its file.
        assertTrue(app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void updaterEndedWhileWritingReportsCancelled() throws Exception {
        // The updater's file write blocks on the same latches the server uses.
        SlowUpdater.writing = requested;
        SlowUpdater.release = release;
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").setClass(app, SlowUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.KEY", base + "/song.mp3")
                .putExtra(P + "extra.PATH", "/sdcard/song.mp3");
        ServiceController<SlowUpdater> updater = Robolectric.buildService(SlowUpdater.class, update).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        updater.get().onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
        // The service is ended while its worker still writes.
        updater.destroy();
        release.countDown();

        // Only the cancellation is reported, and it carries no file name.
        assertEquals("[CANCELLED null]", reports("AudioCacheUpdater", 1).toString());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService service = service();
        service.enqueueDownload(url);
        // enqueueDownload starts a FileDownloader that the test does not run through run(); next()
        // takes its intent.
        Intent fetch = next();
        // Built by hand so the downloader uses its own worker thread and can take a second command
        // while its first request is held in the server.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, fetch).create();
        downloader.startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(url);
        // The intent that cancelDownload started is delivered to the running downloader as its
        // second command.
        downloader.get().onStartCommand(next(), 0, 2);
        // Ends the service; its worker stops after the running download.
        downloader.destroy();
        release.countDown();
        // The worker reports CANCELLED a second time once the server's answer is read.
        long deadline = System.currentTimeMillis() + 10000;
        while (cancels() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }

        CacheItem item = service.getItem(url);
        // The entry ends CANCELLED and not downloaded, and nothing remains at the downloader's
        // TO_PATH.
        assertEquals(CacheItem.CacheState.CANCELLED, item.state);
        assertFalse(item.downloaded);
        assertFalse(new File(fetch.getStringExtra(P + "extra.TO_PATH")).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = service();
        File file = download(service, url);
        // The DELETE command deletes through FileDeleteTask, whose result arrives when the looper
        // is idled.
        service.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);
        idle();

        assertFalse(file.exists());
        // The entry stays tracked but returns to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertFalse(service.getItem(url).downloaded);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void fileThatCannotBeDeletedIsAnError() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = service();
        File file = download(service, url);
        // A directory that is not empty stands in for a file that cannot be deleted.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        // The call is accepted; the failure shows only once idle delivers the task's result.
        assertTrue(service.deleteCachedFile(url));
        idle();

        assertEquals("Unable to delete " + file.getPath(), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The entry keeps downloaded because the file is still there.
        assertTrue(service.getItem(url).downloaded);
    }

    @Test
    public void savedCacheLoadsInNewInstance() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService first = service();
        File file = download(first, url);
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 2);
        // Saving runs in a helper service, so drain runs it before the SAVED check.
        drain();
        assertEquals("saved.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Destroying the first service and dropping the map from the static registry leaves only
        // the file on disk for the second instance to read.
        services.remove(0).destroy();
        AudioCacheService.putCacheMap("saved.dat", null);

        AudioCacheService second = service();
        // Loading a file that does not exist reports exactly one ERROR and does not block the
        // later load.
        second.onStartCommand(command("LOAD_CACHE", "FILENAME", "missing.dat"), 0, 1);
        drain();
        assertEquals(1, heard("ERROR").size());
        second.onStartCommand(command("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 2);
        drain();

        assertEquals("saved.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.getItem(url).downloaded);
        assertEquals(file.getPath(), second.getFilePath(url));
    }

    @Test
    public void olderCacheFileIsMergedOnce() throws Exception {
        String url = base + "/old.mp3";
        AudioCacheMap old = new AudioCacheMap();
        // Writes a cache file directly, outside the service, holding one complete entry.
        old.setPath(url, "/sdcard/old.mp3");
        old.setComplete(url, true);
        old.save(app, "old_cache.dat", new CancelSignal());
        AudioCacheService service = service();
        // The current file is selected first, because the merge goes into it.
        service.selectFile("audio_cache.dat");
        drain();
        service.scheduleMerge("old_cache.dat");
        drain();

        assertEquals("old_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap current = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(current.isCached(url));
        // The merged path is rebuilt under the service's cache directory. Only the name old.mp3 is
        // kept from the stored /sdcard path.
        assertEquals(new File(service.getCacheDirectory(), "old.mp3").getPath(), current.getFilePath(url));
        // After merging, the older file is deleted from disk and dropped from the registry.
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("old_cache.dat"));
        // The file is written again, but a second merge of the same name on this service starts no
        // helper.
        old.save(app, "old_cache.dat", new CancelSignal());
        service.scheduleMerge("old_cache.dat");
        assertNull(next());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = service();
        service.selectFile("other.dat");
        drain();
        // The download is queued while other.dat is selected.
        service.enqueueDownload(url);
        // Switching saves other.dat; the download started for it finishes afterwards.
        service.selectFile("audio_cache.dat");
        drain();

        Intent done = last("DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        // The URL does not appear in the now-selected audio_cache.dat.
        assertFalse(service.isTracked(url));
        AudioCacheMap other = new AudioCacheMap();
        // A fresh map loaded from disk shows what was actually written to other.dat.
        other.load(app, "other.dat", new CancelSignal());
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url));
        assertEquals(done.getStringExtra(P + "extra.TO_PATH"), other.getFilePath(url));
        assertTrue(new File(other.getFilePath(url)).exists());
    }

    @Test
    public void failedDownloadForPreviousFileEnds() throws Exception {
        String url = base + "/missing.mp3";
        AudioCacheService service = service();
        service.selectFile("other.dat");
        drain();
        service.enqueueDownload(url);
        service.selectFile("audio_cache.dat");
        drain();

        // Even though the download fails after the switch, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A new request for the same URL starts a downloader again.
        service.enqueueDownload(url);
        assertNotNull(next());
    }

    @Test
    public void unnamedEntriesAreMergedIntoSelectedFile() throws Exception {
        String old = base + "/old.mp3";
        AudioCacheMap saved = new AudioCacheMap();
        // audio_cache.dat on disk holds one READY entry for old.mp3.
        saved.setStatus(old, CacheItem.CacheState.READY);
        saved.save(app, "audio_cache.dat", new CancelSignal());
        AudioCacheService service = service();
        String url = base + "/song.mp3";
        // The download happens before any cache file is selected.
        download(service, url);
        service.selectFile("audio_cache.dat");
        drain();

        // After selection, both the earlier download and the entry loaded from the file are
        // present.
        assertTrue(service.isCached(url));
        assertTrue(service.isTracked(old));
    }

    @Test
    public void serverErrorMarksEntryError() throws Exception {
        AudioCacheService service = service();
        // The 404 path fails on its status code and the page path on its content type. The two
        // error messages carry "404" and "text/html" respectively.
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            service.enqueueDownload(base + path);
            run(next());
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + path).state);
        }

        assertEquals(2, heard("ERROR").size());
        assertTrue(heard("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }
}
