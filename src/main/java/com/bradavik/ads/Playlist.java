/*
 * Keeps an ordered list of AudioItem tracks plus a current index, and advance and previous move
 * that index according to the repeat and shuffle modes. Under SHUFFLE the moves walk a lazily
 * built permutation of the indexes rather than the list itself. Three nested helpers produce
 * playlists. PlaylistBuilder copies the non-feed rows from resource arrays, PlaylistExpander also
 * opens or downloads the feed rows and parses their RSS items, and PlaylistLoader round-trips
 * every field through a JSON file. The static LOCK lets ensureLoaded wait for a handover that
 * another thread performs while holding it.
 */
package com.bradavik.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that decide
 * which track follows. A playlist is built from the screens' resource arrays (PlaylistBuilder),
 * expanded from those arrays with their feeds read (PlaylistExpander), or saved to and loaded
 * from a JSON file in the app's private files (PlaylistLoader).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: made by the app from its resources and feeds. */
    public enum PlaylistType { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /**
     * Held by AudioService while it hands a loaded playlist over on a manager's worker thread.
     */
    static final Object LOCK = new Object();
    private static final java.util.Random random = new java.util.Random();

    public String storageKey;
    public PlaylistType playlistType = PlaylistType.AUTOMATIC;
    public String playlistId;
    public String playlistName;
    public String description;
    public String author;
    public String category;
    public String artworkUrl;
    /** The assets sub-folder that holds the bundled tracks and feeds. */
    public String folder = "audio";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index into items; setCurrentIndex turns anything outside the list into
     * -1.
     */
    private int currentIndex = -1;
    /** The shuffled play order, a permutation of the indexes. */
    private int[] order;

    /**
     * Waits until a playlist handover that AudioService runs on another thread has finished, so
     * its result is seen here.
     */
    public static void ensureLoaded() {
        // Blocks while another thread holds LOCK, and returns at once when none does. Releasing
        // and then acquiring the same monitor orders that thread's writes before this one's reads,
        // which makes its result visible here.
        synchronized (LOCK) {
            // entering the lock is the point
        }
    }

    /**
     * True when the arrays hold a feed, which only an expansion can turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array, so a type without a file, or a file without a type, is
        // ignored. A feed row with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.of(types[i]) == AudioItem.Source.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Same playlist: the same id, whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Equal: the same playlist with the same tracks and the same current index.
     */
    public boolean sameAs(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Needs matching ids, tracks that match pair by pair, and the same current index. Repeat
        // mode, shuffle mode and play order are not compared.
        return matches(playlist) && containsTracks(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * True when both hold the same tracks in the same order.
     */
    public boolean containsTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares each pair at the same position with AudioItem.matches, not equals.
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /**
     * A row can be played when it holds a track with an address.
     */
    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard stops a call with -1 from reporting a row as current when no track is
        // current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first row with that address, so later duplicates are never found; a null
            // url always gives -1.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Collects every index except the current one, shuffles those, then puts the current index
        // in front. The current track is therefore position 0, and advancing plays every other
        // track once before wrapping. Example: three items with current 1 may give [1, 2, 0]; with
        // no current track, all indexes are shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        if (currentIndex != -1) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Moves to the track after the current one in play order. A track that ended (AUTOMATIC)
     * under ONE_TRACK stays current. Past the last track the list wraps unless repeat is OFF, when
     * nothing moves and false is returned.
     */
    public boolean advance(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track stays current under ONE_TRACK: a MANUAL skip still moves on, and
        // with no current track the rule does not apply.
        if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Works in play-order positions. With no current track, position is -1 and next is 0, so
        // the first track in play order becomes current. Example: sequential order, 4 items,
        // current 3, ALL_TRACKS: next is 4 and wraps to 0. With OFF it returns false and the index
        // stays 3.
        int position = currentIndex == -1 ? -1 : positionOf(currentIndex);
        int next = position + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAtPosition(next);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last unless repeat
     * is OFF, when the first track stays current and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this starts from position 0, so previous is -1: OFF returns false,
        // and otherwise the last position becomes current. Example: 5 items with the current track
        // at position 0 and ALL_TRACKS gives position 4.
        int previous = (currentIndex == -1 ? 0 : positionOf(currentIndex)) - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAtPosition(previous);
        return true;
    }

    private int positionOf(int index) {
        // Without shuffle a list index is its own position; under shuffle the index is looked up
        // in the permutation.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAtPosition(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        // Rebuilds the order when none exists or the list size has changed since it was made, so
        // positions always cover every item. A rebuild also moves the current track to position 0.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private static String textOf(String[] texts, int index) {
        // A missing or too short array gives an empty string, so titles and descriptions may be
        // shorter than files.
        return texts != null && index < texts.length ? texts[index] : "";
    }

    /**
     * Builds a playlist from the screens' resource arrays, with no feed read: feed entries are
     * left for PlaylistExpander.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.storageKey = storageKey;
            playlist.playlistType = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playlistId = playlistId;
            // A files array that withResources never set gives an empty playlist; types must be at
            // least as long as files.
            for (int i = 0; files != null && i < files.length; i++) {
                AudioItem.Source source = AudioItem.Source.of(types[i]);
                // Feed rows are skipped, so the list is shorter than the arrays whenever a feed is
                // present; isExpandable tells callers when an expansion is needed instead.
                if (source != AudioItem.Source.FEED) {
                    playlist.items.add(new AudioItem(textOf(titles, i), files[i], textOf(descriptions, i), source));
                }
            }
            // Shuffled only after every item is added, and with no current index yet every track
            // takes part.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files. The state is
     * volatile because a manager may set CANCELLED from the main thread while its worker loads.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the loaded file was last written, in milliseconds. */
        public long fileTimestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isActive() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it is not a
         * playlist. A cancel that arrives meanwhile leaves the result unread.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before opening, so isActive is true while reading and a cancel from another
            // thread can overwrite it.
            state = State.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                // File.lastModified gives 0 when the time cannot be read.
                fileTimestamp = context.getFileStreamPath(filename).lastModified();
                text = readText(in);
            }
            // A cancel that landed during reading wins. The text is dropped, the previous playlist
            // is kept and state stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
                state = State.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /**
         * The playlist from the constructor or from the last successful load, or null if there is
         * neither.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.storageKey = json.optString("storageKey", null);
            // Type, repeat, shuffle, tracks and currentIndex are required, and the get* calls
            // throw JSONException when they are absent. The descriptive fields are optional and
            // default to null.
            loaded.playlistType = PlaylistType.valueOf(json.getString("playlistType"));
            loaded.playlistId = json.optString("playlistId", null);
            loaded.playlistName = json.optString("playlistName", null);
            loaded.description = json.optString("description", null);
            loaded.author = json.optString("author", null);
            loaded.category = json.optString("category", null);
            loaded.artworkUrl = json.optString("artworkUrl", null);
            loaded.folder = json.optString("folder", null);
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("url", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                loaded.items.add(item);
            }
            // Set last, once the items exist, so a saved index survives only while it is inside
            // the track list; otherwise it becomes -1.
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            return loaded;
        }

        /**
         * Writes the playlist to a temporary file first and renames it, so a reader never sees a
         * half-written file.
         */
        public void save(Context context, String filename) throws IOException {
            // Set before any work; any JSON or file failure turns it into FAILED and is rethrown
            // as IOException.
            state = State.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // org.json's put with a null value leaves the key out, which is why loading reads
                // these fields with optString and a null fallback.
                JSONObject out = new JSONObject().put("storageKey", playlist.storageKey)
                        .put("playlistType", playlist.playlistType.name()).put("playlistId", playlist.playlistId)
                        .put("playlistName", playlist.playlistName).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("artworkUrl", playlist.artworkUrl).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                File file = context.getFileStreamPath(filename);
                // The temporary file sits beside the target in the same directory, so renameTo
                // stays within one file system.
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                // renameTo reports failure by returning false rather than throwing, so the result
                // is checked here.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = State.SAVED;
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // Both exception kinds leave as IOException, matching the method's throws clause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Turns the resource arrays into a playlist: plain entries become tracks, and each feed entry
     * (a bundled asset or a web address) is read and its items become tracks. The channel's data
     * fills the metadata fields left empty. cancel() may be called from another thread; it
     * disconnects a running download and build() then returns null.
     */
    public static class PlaylistExpander {
        /**
         * The \b boundaries keep a longer digit run from giving a year: 2019 matches, while 12345
         * matches nothing.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
        /**
         * Public so a caller can preset them. A feed fills each one only while it is empty, and
         * build copies all four onto the playlist.
         */
        public String description;
        public String author;
        public String category;
        public String artworkUrl;
        private final String playlistId;
        private final String playlistName;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * cancelled, running, done and connection are volatile because cancel() and the status
         * getters run on other threads while build() works.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        public PlaylistExpander withSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The expanded playlist, or null when a feed cannot be read or the work was cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.playlistId = playlistId;
                playlist.playlistName = playlistName;
                // The loop also stops on a cancel, and the cancelled check below then returns null
                // instead of a partial list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.of(types[i]);
                    if (source != AudioItem.Source.FEED) {
                        playlist.items.add(new AudioItem(textOf(titles, i), files[i], textOf(descriptions, i), source));
                    } else if (!readFeed(playlist, files[i])) {
                        return null;
                    }
                }
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.artworkUrl = artworkUrl;
                return cancelled ? null : playlist;
            } finally {
                // Runs on every exit, a null result or an exception included, so isDone ends true
                // and isRunning false whatever happened.
                running = false;
                done = true;
            }
        }

        public void cancel() {
            cancelled = true;
            // Reads the volatile field once, so a readFeed that clears it meanwhile cannot make
            // this call disconnect on null. Disconnecting makes the worker's blocked request or
            // read fail.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }

        private boolean readFeed(Playlist playlist, String file) {
            try {
                InputStream in;
                // Only http and https addresses are downloaded. Anything else is opened as an
                // asset under the playlist's folder, e.g. folder audio and file feed.xml give
                // audio/feed.xml.
                if (file.startsWith("http://") || file.startsWith("https://")) {
                    HttpURLConnection http = (HttpURLConnection) new URL(file).openConnection();
                    // Published before the request blocks, so cancel() can disconnect it.
                    connection = http;
                    // Any final status other than 200 counts as an unreadable feed.
                    if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    in = http.getInputStream();
                } else {
                    in = AndromoApplication.instance.getAssets().open(playlist.folder + "/" + file);
                }
                try {
                    parseFeed(playlist, in);
                } finally {
                    in.close();
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } catch (RuntimeException e) {
                // A cancel disconnects the download from another thread, which the JVM's HTTP
                // client may report as a runtime failure in the reading thread.
                if (!cancelled) {
                    throw e;
                }
                return false;
            } finally {
                // Cleared on every exit, so a later cancel() does not disconnect a finished
                // download.
                connection = null;
            }
        }

        /**
         * Reads an RSS document: each item with an enclosure becomes a web track; the channel's
         * title, description, author, category and image fill what is still empty.
         */
        private void parseFeed(Playlist playlist, InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name, so a prefixed tag such as x:author
            // still matches author.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            // A cancel stops parsing early, keeping the items added so far; build then discards
            // the result.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // An item is finished at its end tag, and an item without an enclosure url is
                // dropped. Otherwise it takes the channel author if it has none, and the channel
                // title as its album. Only channel data seen before this point is used.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item.url != null) {
                        if (item.artist == null) {
                            item.artist = channelAuthor;
                        }
                        item.album = channelTitle;
                        playlist.items.add(item);
                    }
                    item = null;
                }
                // Everything below handles start tags; nextText consumes a text element up to its
                // end tag.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new AudioItem("", null, "", AudioItem.Source.REMOTE);
                } else if ("enclosure".equals(name) && item != null) {
                    item.url = parser.getAttributeValue(null, "url");
                } else if ("image".equals(name) && parser.getAttributeValue(null, "href") != null) {
                    artworkUrl = empty(artworkUrl) ? parser.getAttributeValue(null, "href") : artworkUrl;
                } else if ("category".equals(name) && parser.getAttributeValue(null, "text") != null) {
                    category = empty(category) ? parser.getAttributeValue(null, "text") : category;
                } else if ("title".equals(name) || "description".equals(name) || "author".equals(name)
                        || "pubDate".equals(name) || "category".equals(name) || "url".equals(name)) {
                    // A url text tag outside an item is taken as the artwork address.
                    boolean inImage = "url".equals(name);
                    String text = parser.nextText().trim();
                    if (item != null) {
                        if ("title".equals(name)) {
                            item.title = text;
                        } else if ("description".equals(name)) {
                            item.description = text;
                        } else if ("author".equals(name)) {
                            item.artist = text;
                        } else if ("pubDate".equals(name)) {
                            Matcher year = YEAR.matcher(text);
                            item.year = year.find() ? year.group(1) : null;
                        }
                    } else if ("title".equals(name) && channelTitle == null) {
                        channelTitle = text;
                    } else if ("description".equals(name)) {
                        description = empty(description) ? text : description;
                    } else if ("author".equals(name)) {
                        // channelAuthor keeps the latest channel author for items without one. The
                        // public author keeps a preset value, or else the first one found.
                        channelAuthor = text;
                        author = empty(author) ? text : author;
                    } else if ("category".equals(name)) {
                        category = empty(category) ? text : category;
                    } else if (inImage) {
                        artworkUrl = empty(artworkUrl) ? text : artworkUrl;
                    }
                }
            }
        }

        private static boolean empty(String text) {
            return text == null || text.length() == 0;
        }
    }

    /**
     * The stream's bytes as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB chunks until read returns -1 and decodes the whole buffer once at the end,
        // so a multi-byte character split across chunks still decodes correctly.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
