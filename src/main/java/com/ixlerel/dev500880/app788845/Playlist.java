/*
 * Holds an ordered list of AudioItems together with a current index and a play order, and moves
 * through them under the shuffle and repeat modes. PlaylistBuilder makes a new instance from
 * parallel resource arrays and expands each podcast feed into its episodes. PlaylistLoader writes
 * an instance to JSON and reads it back. Both run on a worker thread, can be cancelled from
 * another thread through a volatile state, and create their Playlist inside synchronized
 * (Playlist.class), which prepareCompare enters on the reading side. The play order is either the
 * item indexes 0..n-1 or the shuffled order array.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a current index, a play order and the shuffle and repeat modes.
 * A screen, its playlist manager and AudioService share instances; PlaylistLoader keeps one as a
 * JSON file in the app's files dir.
 */
public class Playlist {

    /**
     * Chooses which order advance and previous follow: the plain index sequence or the order
     * array.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by advance and previous. OFF stops at either end, ONE_TRACK repeats only on a COMPLETED
     * advance, and ALL_TRACKS wraps both ways.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * The only value; the builder defaults to it, and load restores it by name.
     */
    public enum PlaylistType {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /**
         * Next was asked for: ONE_TRACK does not hold the position.
         */
        MANUAL,
        /**
         * The current track finished playing.
         */
        COMPLETED
    }

    /**
     * The owning screen's class name.
     */
    public final String id;
    /**
     * May be null; folder is derived from it in the constructor.
     */
    public final String title;
    /**
     * Asset folder of the ASSET tracks: the title up to its last '/', e.g. "Screen" for
     * "Screen/playlist_1", or "" for a title without one.
     */
    public final String folder;
    public final PlaylistType type;
    /**
     * When the track list was built; a saved and reloaded playlist keeps it, so its age counts
     * from the build.
     */
    public final long timestamp;
    public final String author;
    public final String artwork;
    public final String description;
    public final String category;

    /**
     * AudioService's state while it plays this list, for the rows to show.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Public and mutable. Setting SHUFFLE does not reshuffle, so playback uses whatever order
     * holds; after a SEQUENTIAL build that is 0..n-1 until shuffle is called.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;

    /**
     * A private copy of the constructor's list, so later changes to the caller's list do not reach
     * it.
     */
    private final List<AudioItem> items;
    /**
     * Item indexes in shuffled order; SEQUENTIAL plays by item index instead.
     */
    private int[] order;
    /**
     * An index into items, not a position in the play order; build starts it at -1.
     */
    private int currentIndex;

    private Playlist(String id, String title, PlaylistType type, long timestamp, String author,
                     String artwork, String description, String category, List<AudioItem> items,
                     int[] order, int currentIndex, ShuffleMode shuffleMode, RepeatMode repeatMode) {
        this.id = id;
        this.title = title;
        // Because slash must be above 0, a title such as "/x" also gets an empty folder.
        int slash = (title != null) ? title.lastIndexOf('/') : -1;
        this.folder = (slash > 0) ? title.substring(0, slash) : "";
        this.type = type;
        this.timestamp = timestamp;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.category = category;
        this.items = new ArrayList<>(items);
        // An order whose length differs from the item count is replaced by 0..n-1; e.g. a saved
        // order of 3 entries with 4 items plays 0,1,2,3.
        this.order = (order != null && order.length == items.size()) ? order : sequence(items.size());
        // Not checked here; any value outside the list means there is no current item.
        this.currentIndex = currentIndex;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
    }

    /**
     * True when a track type is a podcast feed with an address, so EXPAND must fetch it.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs are checked up to the shorter array's length, and a podcast row with an empty file
        // entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are built on a playlist manager's worker thread and compared on the main thread.
     * Passing through the lock that build and load hold makes their writes visible here.
     */
    public static void prepareCompare() {
        synchronized (Playlist.class) {
            // nothing else to do: entering the lock is the point
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 until a track is chosen.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked. getCurrentItem gives null for an invalid value, and advance from it
        // moves to the first track in play order.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // matches decides equality here, and the first hit wins, so a duplicate later in the
            // list is never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null url are skipped; a null argument finds nothing, because
            // equals(null) is false.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist by id, whatever its tracks; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same playlist with the same tracks at the same indexes.
     */
    public boolean isIdentical(Playlist other) {
        return isSamePlaylist(other) && hasSameItems(other);
    }

    /**
     * The same tracks, played in the same order.
     */
    public boolean isSameOrder(Playlist other) {
        // Compares the effective play orders, not shuffleMode itself, so a SHUFFLE order that
        // happens to be 0..n-1 equals SEQUENTIAL.
        return other != null && hasSameItems(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        // Starts from indexes 0..n-1, not from the old order.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex, not the element at that
            // position.
            shuffled.remove(Integer.valueOf(currentIndex));
            // e.g. with 4 items, current 2 and a shuffle of 3,2,0,1, the result is 2,3,0,1.
            shuffled.add(0, currentIndex);
        }
        int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = shuffled.get(i);
        }
        // Written even in SEQUENTIAL mode, where playOrder ignores it until SHUFFLE is set.
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. A finished track stays current under ONE_TRACK;
     * past the last track only ALL_TRACKS wraps to the first. Returns false when the position did
     * not move on (end of the list, or an empty one).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track stays current, and true is returned although the index
        // did not change.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // positionOf gives -1 when there is no current track, so the first track in play order
        // comes next; e.g. with order 2,0,1 and current -1, track 2 is picked.
        int position = positionOf(currentIndex) + 1;
        // e.g. with 3 tracks and the last one current, position becomes 3, and only ALL_TRACKS
        // turns it into 0.
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first, ALL_TRACKS wraps to the last;
     * otherwise the first stays current.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // At the first position, or with no current track, position drops below 0.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // e.g. with order 2,0,1 and track 2 current, ALL_TRACKS moves to track 1, while the
            // other modes stay on track 2 and still return true.
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        // A fresh 0..n-1 array is built on each call in SEQUENTIAL mode.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order : sequence(items.size());
    }

    /**
     * A linear search that returns -1 when the index is not in the play order.
     */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasSameItems(Playlist other) {
        // Needs the same size and a match at every index; the play order is not compared.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static int[] sequence(int size) {
        int[] sequence = new int[size];
        for (int i = 0; i < size; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Collects tracks from the four resource arrays, fetching podcast feeds, and builds the
     * playlist. A playlist manager runs it on its worker thread and may cancel it from the main
     * thread.
     */
    public static class PlaylistBuilder {
        /**
         * Public fields that build copies into the Playlist; set them before calling build.
         */
        public String playlistId;
        public String name;
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String artwork;
        public String description;
        public String category;

        /**
         * Grows through addTracks and addEpisodes; neither cancel nor build clears it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel comes from another thread while the worker reads the state in
         * its loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * A playlist owned by the given screen: its class name is the id.
         */
        public PlaylistBuilder(Context context) {
            // The name stays null, so the built playlist's folder is empty.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Stops adding tracks; build then returns null.
         */
        public void cancel() {
            // Also ends the loops in addTracks and addEpisodes, which check isRunning at each
            // step.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per row of the arrays, which run in parallel. A podcast row adds one
         * track per episode of its feed instead; a feed that cannot be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING. After a cancel, a failure or a build,
            // the loop below adds nothing.
            if (isPending()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // titles, descriptions and types are read at the same index, so each must be at least
            // as long as files.
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                if (source == AudioItem.Source.PODCAST) {
                    addEpisodes(files[i]);
                } else {
                    // A non-podcast row keeps its file string as the url, and its subtitle, album
                    // and artist are null.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source, null, null, null));
                }
            }
            return this;
        }

        /**
         * Null when cancelled or when a feed failed.
         */
        public Playlist build() {
            synchronized (Playlist.class) {
                // DONE is not checked, so a second build makes another Playlist from the same
                // items with a new timestamp.
                if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                    return null;
                }
                state = PlaylistLoader.LoaderState.DONE;
                // currentIndex starts at -1 and the order argument is null, so the constructor
                // uses 0..n-1.
                Playlist playlist = new Playlist(playlistId, name, playlistType, System.currentTimeMillis(),
                        author, artwork, description, category, items, null, -1, shuffleMode, repeatMode);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // With no current track, shuffle pins nothing, so any track may come first.
                    playlist.shuffle();
                }
                return playlist;
            }
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a track with the item's title,
         * description, itunes:subtitle and (itunes:)author, and the channel title as album. The
         * parser reports names without their namespace prefix.
         */
        private void addEpisodes(String feedUrl) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try {
                    // Any status other than 200 is thrown as an IOException, which the catch below
                    // turns into FAILED.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + ": " + feedUrl);
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding, the parser works it out from the document.
                    parser.setInput(connection.getInputStream(), null);
                    String album = null;
                    String url = null, title = null, description = null, subtitle = null, artist = null;
                    boolean inItem = false;
                    // Checking isRunning lets a cancel stop the parse between events.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                inItem = true;
                                // Reset at each item start, so a field that one item lacks is null
                                // rather than the previous item's value.
                                url = title = description = subtitle = artist = null;
                            } else if (!inItem) {
                                // The first title seen outside any item becomes the album of every
                                // episode.
                                if ("title".equals(tag) && album == null) {
                                    album = parser.nextText();
                                }
                            } else if ("enclosure".equals(tag)) {
                                url = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(tag)) {
                                title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                description = parser.nextText();
                            } else if ("subtitle".equals(tag)) {
                                subtitle = parser.nextText();
                            } else if ("author".equals(tag)) {
                                artist = parser.nextText();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            // An item without an enclosure url adds nothing.
                            if (url != null) {
                                items.add(new AudioItem(url, title, description, AudioItem.Source.REMOTE,
                                        subtitle, album, artist));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A cancel that came first is kept; only a running build becomes FAILED.
                if (isRunning()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir. A playlist
     * manager runs it on its worker thread and may set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: another thread sets CANCELLED directly, and the read and write
         * loops check it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The saved playlist's build time, read by load.
         */
        public long timestamp;
        /**
         * Set by the saving constructor or by load; null for the no-argument loader until a load
         * succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when the file was read but is not a playlist.
         */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel ends the read between 8192-byte chunks.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // Returns with state CANCELLED and the playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                // A missing required key (timestamp, items, an item's url, order, id, type,
                // currentIndex or either mode) throws JSONException and ends in FAILED.
                fromJson(new JSONObject(text));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist toPlaylist(Context context) {
            // context is not used; the result is whatever the constructor or the last successful
            // load stored.
            return playlist;
        }

        /**
         * Overwrites any existing file, and MODE_PRIVATE keeps it to this app.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            byte[] data;
            try {
                // JSON failures are rethrown as IOException, so callers handle a single exception
                // type.
                data = toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(LoaderState.DONE);
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores no key, so null fields are left out and read
            // back as null by optString.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("type", playlist.type.name());
            json.put("timestamp", playlist.timestamp);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            // The order array is saved even for SEQUENTIAL, so a later switch to SHUFFLE after a
            // load uses it.
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.url);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                // Saved as source.type; load passes it to AudioItem.Source.fromType.
                jsonItem.put("type", item.source.type);
                jsonItem.put("subtitle", item.subtitle);
                jsonItem.put("album", item.album);
                jsonItem.put("artist", item.artist);
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            // The timestamp field is set before the playlist is built, even if a later key then
            // fails.
            timestamp = json.getLong("timestamp");
            JSONArray jsonItems = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject item = jsonItems.getJSONObject(i);
                // optString with a null fallback turns absent keys into null, while a missing type
                // reads as an empty string.
                items.add(new AudioItem(item.getString("url"), item.optString("title", null),
                        item.optString("description", null), AudioItem.Source.fromType(item.optString("type")),
                        item.optString("subtitle", null), item.optString("album", null),
                        item.optString("artist", null)));
            }
            JSONArray jsonOrder = json.getJSONArray("order");
            int[] order = new int[jsonOrder.length()];
            for (int i = 0; i < order.length; i++) {
                order[i] = jsonOrder.getInt(i);
            }
            // Made under the Playlist.class lock, as in build, so prepareCompare sees the new
            // fields.
            synchronized (Playlist.class) {
                playlist = new Playlist(json.getString("id"), json.optString("title", null),
                        PlaylistType.valueOf(json.getString("type")), timestamp,
                        json.optString("author", null), json.optString("artwork", null),
                        json.optString("description", null), json.optString("category", null), items,
                        order, json.getInt("currentIndex"), ShuffleMode.valueOf(json.getString("shuffleMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")));
            }
        }
    }
}
