package lanbenor.nohadev;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The track list with its current track, play state and shuffle/repeat modes. Built from the
 * track arrays (Builder), expanded with the streams of its playlist links (Expander), or loaded
 * from the JSON file the playlist manager saved (Loader).
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where the tracks came from: AUTOMATIC, the app's own track arrays. */
    public enum SourceType {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user's next button, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public List<AudioItem> items = new ArrayList<>();
    /** Play order of the item indices while shuffling. */
    public List<Integer> shuffleOrder;
    public AudioService.State playbackState = AudioService.State.Stopped;
    /** The same playlist keeps its id across objects: the key it was built with. */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String key;
    /** Asset folder of the bundled tracks: the key up to its last '/'. */
    public String folder;
    public String extra;
    public String ownerClass;
    public SourceType sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no track is current. The getters treat any index outside the items the same way.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that the loader read from its file. The context and the flags byte
     * (0) are not used.
     */
    public Playlist(Loader loader, Context context, byte flags) {
        JSONObject json = loader.json;
        // put with a null value leaves the key out of the file, so the null fallback restores such
        // fields as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        key = json.optString("key", null);
        folder = json.optString("folder", null);
        extra = json.optString("extra", null);
        ownerClass = json.optString("ownerClass", null);
        // valueOf throws IllegalArgumentException for a name the enum lacks, so a file holding an
        // unknown mode fails this constructor.
        sourceType = SourceType.valueOf(json.optString("sourceType", SourceType.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // A file without the key, or one saved with no current track, gives -1.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                    o.optString("uri", null), AudioItem.StreamType.valueOf(
                            o.optString("streamType", AudioItem.StreamType.ON_DEMAND.name())));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // Absent when the saved playlist had no order; isShuffled makes one when it is needed.
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    /**
     * Whether this app's playlist is kept by the playlist manager (loaded from its file, expanded
     * from the track arrays and saved) rather than built in place.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getResources().getBoolean(R.bool.has_saved_playlist);
    }

    /**
     * Ids are the playlists' keys, fixed when a playlist is built and kept by the expander and
     * the loader, so there is nothing to renew before playlists are compared.
     */
    public static void refreshIds() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayable(int index) {
        return isValidIndex(index) && items.get(index).hasUri();
    }

    /** What the player opens: "folder/file" for a bundled asset, the address for a stream. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        // With folder "music/set" and asset uri "a.mp3" this gives "music/set/a.mp3". A stream's
        // uri, or any uri when there is no folder, is returned as it is.
        return item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
    }

    /** The same playlist, possibly another object or version of it: the ids match. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id never counts as the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order; the current track leads it so every other track follows
     * once.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // With four items, current 2 and shuffled order [3, 2, 0, 1], the result is [2, 3, 0, 1].
        // When no track is current, the order stays fully random.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order; the first one when no track is current. A track
     * that ended under ONE_TRACK stays current; past the last track only ALL_TRACKS starts over.
     *
     * @return false when there is no next track, the current index is then unchanged
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Only a natural end repeats the track; the next button still moves on. With no current
        // track this falls through to the first.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A position in the play order. indexAt maps it back to an item index.
        int at = positionOfCurrent();
        int pos;
        if (at == -1) {
            pos = 0;
        } else if (at < n - 1) {
            pos = at + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            pos = 0;
        } else {
            // Last track and no ALL_TRACKS: currentIndex stays, and the caller learns the list has
            // ended.
            return false;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    /**
     * Moves to the previous track of the play order; the first one when no track is current.
     * Before the first track only ALL_TRACKS goes round to the last.
     *
     * @return false when there is no previous track, the current index is then unchanged
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int at = positionOfCurrent();
        int pos;
        if (at == -1) {
            pos = 0;
        } else if (at > 0) {
            pos = at - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the last position of the play order, which is a random track when
            // shuffling.
            pos = n - 1;
        } else {
            return false;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    /** True when shuffling, with a play order that fits the items (made anew when it does not). */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Items added or removed make the order stale. A new order is made in its place, so
        // positionOfCurrent and indexAt can replace shuffleOrder as a side effect.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Position of the current track in the play order, -1 when none is current. */
    private int positionOfCurrent() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // A current index missing from the order gives -1, so advance and previous then go to the
        // first position.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1. advance and previous only pass such values.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** The key up to its last '/', or null without one. */
    private static String folderOf(String key) {
        // "radio/jazz/list" gives "radio/jazz"; "list", with no slash, gives null.
        int slash = key != null ? key.lastIndexOf('/') : -1;
        return slash >= 0 ? key.substring(0, slash) : null;
    }

    /** One item per track array entry; the arrays are of the same length. */
    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        // files sets the count. A shorter titles, descriptions or types array throws
        // ArrayIndexOutOfBoundsException; extra entries in longer ones are ignored.
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.StreamType.fromString(types[i])));
        }
        return list;
    }

    /**
     * Builds a playlist in place from the track arrays; its id is its key, its folder the key up
     * to the last '/' and its name the rest.
     */
    public static class Builder {
        /** How the tracks are laid out: LIST, one after another. */
        public enum Kind {
            LIST
        }

        public String key;
        public Kind kind = Kind.LIST;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = makeItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.key = key;
            playlist.folder = folderOf(key);
            // Without a slash lastIndexOf is -1, so the whole key is the name: "radio/jazz" gives
            // "jazz" and "jazz" gives "jazz".
            playlist.name = key != null ? key.substring(key.lastIndexOf('/') + 1) : null;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // The list is handed over, not copied. Two builds without setTracks in between share
            // one item list.
            playlist.items = items;
            return playlist;
        }
    }

    /**
     * Reads a playlist from a JSON file in the app's files dir, or writes one. The playlist
     * manager sets CANCELLED from another thread.
     */
    public static class Loader {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set on another thread is seen at the next check.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /** A loader for load(). */
        public Loader() {
            this(null);
        }

        /** A loader that writes the given playlist. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a file that is not JSON ends in FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts keeps CANCELLED and leaves json null.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Checked again after the read, which may be slow, so a cancel then skips parsing.
            if (isCancelled()) {
                return;
            }
            try {
                // Only FINISHED leaves json set, and the Playlist(Loader, ...) constructor needs
                // it.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp reads as 0.
                timestamp = json.optLong("timestamp", 0);
                state = State.FINISHED;
            } catch (JSONException e) {
                Log.w(TAG, "Not a playlist file: " + filename, e);
                state = State.FAILED;
            }
        }

        /** Writes the playlist as JSON (UTF-8), stamped with the current time. */
        public void write(DataOutputStream os) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("artwork", playlist.artwork);
                o.put("key", playlist.key);
                o.put("folder", playlist.folder);
                o.put("extra", playlist.extra);
                o.put("ownerClass", playlist.ownerClass);
                // A null sourceType is left out of the file, and reading then falls back to
                // AUTOMATIC.
                o.put("sourceType", playlist.sourceType != null ? playlist.sourceType.name() : null);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("uri", item.uri);
                    itemJson.put("album", item.album);
                    itemJson.put("artist", item.artist);
                    itemJson.put("year", item.year);
                    itemJson.put("streamType", item.streamType.name());
                    array.put(itemJson);
                }
                o.put("items", array);
                if (playlist.shuffleOrder != null) {
                    // Written as plain numbers, which the reading constructor takes back with
                    // optInt.
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // Only the bytes are written; os is neither flushed nor closed here.
                os.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers deal with IOException only.
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes the playlist from the track arrays, replacing each playlist link (.m3u or .pls) with
     * the streams it lists. build() fetches the links over HTTP on the calling thread, so it runs
     * on a worker thread; cancel() may be called from another.
     */
    public static class Expander {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * Volatile so that cancel() from another thread is seen at the next check in build().
         */
        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String author;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> entries = new ArrayList<>();

        /** The id is the key of the playlist being expanded. */
        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.addAll(makeItems(files, titles, descriptions, types));
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns null when cancelled. A link that cannot be fetched is left out, so the other
         * tracks still make a playlist.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Checked before each entry, so a cancel during a slow fetch takes effect at the
                // next one.
                if (isCancelled()) {
                    return null;
                }
                if (!isLink(entry.uri)) {
                    items.add(entry);
                    continue;
                }
                try {
                    items.addAll(fetchLink(entry));
                } catch (IOException e) {
                    Log.w(TAG, "Cannot expand " + entry.uri, e);
                }
            }
            // A cancel during the last fetch still returns null rather than a playlist.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.key = id;
            playlist.folder = folderOf(id);
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            // Shuffle and repeat keep their defaults, SEQUENTIAL and OFF.
            playlist.sourceType = SourceType.AUTOMATIC;
            playlist.items = items;
            state = State.FINISHED;
            return playlist;
        }

        private static boolean isLink(String uri) {
            if (uri == null) {
                return false;
            }
            // Query and fragment are cut first, so "list.M3U?token=x" counts as a link.
            String path = uri.split("[?#]")[0].toLowerCase(Locale.US);
            return path.endsWith(".m3u") || path.endsWith(".pls");
        }

        /**
         * The streams a link lists, each with the link entry's type and description, titled by
         * the link's #EXTINF or TitleN line when it has one.
         */
        private static List<AudioItem> fetchLink(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Trimmed, with blank lines dropped, so that neither parser below sees empty
                    // lines.
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Stream address to its title (null without one), in the order listed.
            Map<String, String> streams = new LinkedHashMap<>();
            // Only a path ending in .pls is read as PLS. Everything else is read as M3U, plain or
            // extended.
            if (url.getPath().toLowerCase(Locale.US).endsWith(".pls")) {
                Map<String, String> files = new LinkedHashMap<>();
                Map<String, String> titles = new LinkedHashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // "File1=..." gives the name "file1". A line with no '=', or one starting with
                    // it, gets an empty name and is ignored.
                    String name = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                    if (name.startsWith("file")) {
                        // The number after "file" pairs the address with the title line of the
                        // same number. A repeated number keeps its first position but takes the
                        // last address.
                        files.put(name.substring(4), line.substring(eq + 1).trim());
                    } else if (name.startsWith("title")) {
                        // Lines such as NumberOfEntries and Version match neither prefix and are
                        // ignored.
                        titles.put(name.substring(5), line.substring(eq + 1).trim());
                    }
                }
                for (Map.Entry<String, String> file : files.entrySet()) {
                    // Relative addresses resolve against the link's own URL. The same address
                    // listed twice becomes one stream.
                    streams.put(new URL(url, file.getValue()).toString(), titles.get(file.getKey()));
                }
            } else {
                String extinf = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:-1,Station" gives
                        // "Station". With no comma there is no title.
                        extinf = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        // An #EXTINF title applies only to the next address line. An address
                        // listed again keeps its first position and takes the later title.
                        streams.put(new URL(url, line).toString(), extinf);
                        extinf = null;
                    }
                }
            }
            List<AudioItem> list = new ArrayList<>();
            for (Map.Entry<String, String> stream : streams.entrySet()) {
                // An empty or missing title falls back to the link entry's own title.
                String streamTitle = stream.getValue() != null && stream.getValue().length() > 0
                        ? stream.getValue() : entry.title;
                list.add(new AudioItem(streamTitle, entry.description, stream.getKey(), entry.streamType));
            }
            return list;
        }
    }
}
