/*
 * Tests the FileDownloader service against a local HTTP server on the loopback interface,
 * collecting every local broadcast the service sends into received. Each test builds a request
 * intent, has the service handle it, then idles the main looper so LocalBroadcastManager delivers
 * the queued broadcasts, and compares the action suffixes in order. requests counts only hits on
 * /song.mp3, which shows that a rejected or skipped request never fetched the file. The release
 * latch holds /big.mp3 partway through its body until the cancel test or tearDown counts it down.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.ixlerel.dev500880.app788845.";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default, so
        // parallel runs do not clash.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            requests.incrementAndGet();
            byte[] body = new byte[5000];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of 5000 sends a Content-Length, and the whole body fits in one
            // progress step, so the test expects exactly one PROGRESS reporting 5000 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the response chunked, with no Content-Length, so only the
            // Content-Type can tell the downloader what it is getting.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Sends more than one progress chunk (2 MB), then waits for the test before finishing.
        server.createContext("/big.mp3", exchange -> {
            // The declared 3 MiB is 5 * 1024 * 512 = 2,621,440 bytes sent now plus 1024 * 512 =
            // 524,288 sent after the release, which adds up to 3,145,728.
            exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[5 * 1024 * 512]);
            out.flush();
            try {
                // This blocks for up to 20 s. A write that fails because the client has gone away
                // is swallowed, so the handler still reaches close.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[1024 * 512]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        // The port is read back only after start, because the real port is unknown until the
        // server binds.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
        dir.mkdirs();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if each of its categories is in the filter, so adding
        // DEFAULT lets broadcasts that carry it match. Broadcasts without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This runs on the main looper, so it only fills the list when a test idles that
                // looper.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down first lets a /big.mp3 handler that is still waiting finish, instead of
        // sitting out its 20 s after the test.
        release.countDown();
        server.stop(0);
    }

    /**
     * A null argument leaves that extra out, which is how the tests build a request with a missing
     * parameter.
     */
    private Intent request(String url, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        if (url != null) {
            intent.putExtra(P + "extra.FROM_URI", url);
        }
        if (toPath != null) {
            intent.putExtra(P + "extra.TO_PATH", toPath);
        }
        return intent;
    }

    /**
     * This calls onHandleIntent directly on the test thread, so the download has finished before
     * the idle delivers its broadcasts.
     */
    private FileDownloader run(Intent intent) {
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * This strips BROADCAST from each action, so "…FileDownloader.broadcast.PROGRESS" becomes
     * "PROGRESS".
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadsIntoDirectoryUnderUrlName() {
        // TO_PATH is a directory here, so the saved file is expected to be named after the last
        // URL segment, song.mp3.
        run(request(base + "/song.mp3", dir.getAbsolutePath()));

        File file = new File(dir, "song.mp3");
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions().toString());
        Intent done = received.get(2);
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(base + "/song.mp3", done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(5000L, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(5000, file.length());
    }

    @Test
    public void missingParameterOrUnacceptableTypeIsAnError() {
        // With no TO_PATH, the only broadcast expected is an ERROR with "Invalid parameters", and
        // no DOWNLOADING comes before it.
        run(request(base + "/song.mp3", null));
        Intent html = request(base + "/page", new File(dir, "page.html").getAbsolutePath());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        html.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The download starts, so DOWNLOADING is sent, and then fails because text/html is on the
        // unacceptable list. /page does not bump requests, so the count stays 0.
        run(html);

        assertEquals("[ERROR, DOWNLOADING, ERROR]", actions().toString());
        assertEquals("Invalid parameters", received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(received.get(2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(0, requests.get());
    }

    @Test
    public void existingFileIsKeptWhenNotOverwriting() throws Exception {
        File file = new File(dir, "song.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Intent intent = request(base + "/song.mp3", file.getAbsolutePath());
        // With OVERWRITE false and the file already present, the only broadcast is DOWNLOADED, the
        // 3 bytes stay untouched and the server is never asked.
        intent.putExtra(P + "extra.OVERWRITE", false);
        run(intent);

        assertEquals("[DOWNLOADED]", actions().toString());
        assertEquals(3, file.length());
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/big.mp3";
        File file = new File(dir, "big.mp3");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(url, file.getAbsolutePath())).create();
        // startCommand goes through the service's own worker instead of the test thread, so the
        // download is still running while the test sends CANCEL.
        controller.startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20000;
        // This polls every 20 ms and idles the main looper each time so broadcasts arrive, giving
        // up at the shared 20 s deadline.
        while (!actions().contains("PROGRESS") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[DOWNLOADING, PROGRESS]", actions().toString());

        // The cancel intent has no component and names the running download only by its FROM_URI.
        // It is handled on the test thread as start id 2 while the worker is still busy.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", url);
        controller.get().onStartCommand(cancel, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the server's stream move on. The loop then waits for the
        // partial file to disappear.
        release.countDown();
        while (file.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // No idle follows the wait loop, so the CANCELLED checked here must have been delivered by
        // the idle right after the cancel.
        assertEquals("CANCELLED", actions().get(2));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(file.exists());
    }
}
