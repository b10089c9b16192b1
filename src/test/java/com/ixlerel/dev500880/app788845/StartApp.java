/*
 * Opens every launcher activity of the app and dumps what each one shows, with the services and
 * data it needs at startup set up first. Before any screen starts, it binds the two services to
 * live binders, starts a local feed server and saves a podcast playlist file that points at that
 * server. For each screen it then builds the activity, runs by hand the IntentServices the screen
 * started and lets a short frame pass. Finally it prints the screen's texts and draws its decor
 * view into a bitmap, which native graphics mode turns into real pixels.
 */
package com.ixlerel.dev500880.app788845;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: starts each launcher screen of the manifest as Android would, prints its title
 * and visible texts, and saves a PNG of its window under target/screens/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        File dir = new File("target/screens");
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // This must run before any activity starts, because a bindService call made during setup
        // only connects to a binder that is already registered.
        bindServices(app);
        HttpServer feed = serveFeed();
        // The feed server has to be running first, since the saved playlist embeds its port.
        savePodcastPlaylist(app, "http://127.0.0.1:" + feed.getAddress().getPort());
        for (ResolveInfo info : screens) {
            String name = info.activityInfo.name;
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // The launch intent is a copy of the launcher intent made explicit for this class, so
            // the activity still sees ACTION_MAIN and the launcher category.
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // This runs after the idle, so any services queued during the activity's create and
            // resume are picked up.
            runStartedServices(app);
            System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);
            // The size comes from the layout done by setup(). createBitmap rejects a width or
            // height of 0.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   saved " + png);
        }
        feed.stop(0);
    }

    /**
     * Android answers the screens' binds with the running services: AudioCacheService for its
     * START intent, AudioService for the others.
     */
    private static void bindServices(Application app) {
        // A service is created once here, and its binder from onBind is then handed to every bind
        // aimed at its component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // This mapping applies only to binds made with this exact START intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixlerel.dev500880.app788845.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /**
     * Runs the IntentServices that a screen started (its playlist manager) on their worker as
     * Android would, then a frame so the screen lays out what they brought.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app) throws Exception {
        // This drains the queue of startService intents one at a time. Intents for classes that
        // are not IntentServices are taken off the queue but never run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildService((Class<? extends IntentService>) type, intent).create().get();
                // onHandleIntent is protected, so it is called through ReflectionHelpers.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Advancing the main looper clock by 20 ms runs tasks posted with short delays, such as
        // the next layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A podcast feed of two episodes, at every path of a server on 127.0.0.1 at a free port. */
    private static HttpServer serveFeed() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so the enclosure URLs, which point back at this
        // server, also get the feed.
        server.createContext("/", exchange -> {
            // The base is built per request from the bound address, because the port is only known
            // once the server is running.
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            byte[] body = ("<rss><channel><title>Local Cast</title>"
                    + "<item><title>Episode 1</title><description>The first episode</description><enclosure url=\"" + base + "/e1.mp3\"/></item>"
                    + "<item><title>Episode 2</title><description>The second episode</description><enclosure url=\"" + base + "/e2.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The podcast screen's shipped feed is an example host, so this run gives its own: the
     * playlist file an expand of the shipped tracks leaves, with the feed at feedUrl instead.
     */
    private static void savePodcastPlaylist(Application app, String feedUrl) throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1592337116_28dfeba6fd_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audioplayer_1592337116_28dfeba6fd_track_types);
        // types must be at least as long as files, because each entry is checked by the same
        // index. Only podcast entries are replaced.
        for (int i = 0; i < files.length; i++) {
            files[i] = "podcast".equals(types[i]) ? feedUrl : files[i];
        }
        // Building the playlist here already expands the feed from the local server, as
        // PodcastFeedTest shows for addTracks.
        Playlist playlist = new Playlist.PlaylistBuilder(Audioplayer_1592337116_28dfeba6fd.class.getName(), "Audioplayer_1592337116_28dfeba6fd/playlist_2")
                .addTracks(files, app.getResources().getStringArray(R.array.Audioplayer_1592337116_28dfeba6fd_track_titles),
                        app.getResources().getStringArray(R.array.Audioplayer_1592337116_28dfeba6fd_track_descriptions), types)
                .build();
        // The file is saved before any screen starts, so the podcast screen can find it at launch.
        new Playlist.PlaylistLoader(playlist).save(app, "Audioplayer_1592337116_28dfeba6fd_playlist.json");
    }

    /**
     * This walks the tree depth first and stops at any view that is not VISIBLE, skipping its
     * whole subtree. Buttons are TextViews, so their labels are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
