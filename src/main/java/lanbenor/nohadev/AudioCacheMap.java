package lanbenor.nohadev;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a {@link CacheItem} per track uri. State changes are reported
 * to statusListener; files the map deletes itself are reported to deleteListener. The saver and
 * loader services write and read it in its own binary form.
 */
public class AudioCacheMap {
    /** Told when the map has deleted a downloaded file it no longer refers to. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Placeholder map, never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Entries are read on the main thread and changed on the file services' worker threads. A
     * ConcurrentHashMap rejects null keys and values, so a null uri throws.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** The entry for uri, or an empty item when the map holds none. */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returning an item rather than null spares getState, isCached and getPath a null check;
        // changes to it are not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /** True when the entry keeps a downloaded copy on disk. */
    public boolean isCached(String uri) {
        return getItem(uri).persisted;
    }

    public String getPath(String uri) {
        return getItem(uri).filePath;
    }

    /** The setters create the entry when the map holds none. */
    void setStatus(String uri, CacheItem.State state) {
        CacheItem item = obtainItem(uri);
        // The listener hears only real changes, so repeated sets of the same state stay silent.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    void setPersisted(String uri, boolean persisted) {
        obtainItem(uri).persisted = persisted;
    }

    void setProgress(String uri, int progress) {
        obtainItem(uri).progress = progress;
    }

    void setPath(String uri, String path) {
        obtainItem(uri).filePath = path;
    }

    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The folder of the app's external files that holds the downloaded files. */
    String getDirectory(Context context) {
        return new File(context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * The file a download of uri goes to: its last path segment, prefixed with the uri's hash so
     * that tracks of the same name from different places do not share a file.
     */
    String createPath(Context context, String uri) {
        String name = Integer.toHexString(uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        // A uri without a path segment gives a name made of the hash alone.
        if (segment != null) {
            name += "_" + segment;
        }
        return new File(getDirectory(context), name).getPath();
    }

    /**
     * Takes the entries of other. Where both maps hold a track, other's entry wins unless only
     * this map's entry keeps a downloaded copy. A downloaded copy that the winning entry no
     * longer refers to is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Only a copy kept by this map needs protecting; in every other case theirs simply
            // replaces mine.
            if (mine != null && mine.persisted) {
                // Keeps mine when theirs has no copy, so an entry without a download never
                // replaces one that has it.
                if (!theirs.persisted) {
                    continue;
                }
                // Both keep copies: with the same path the file is shared and kept; with different
                // paths mine's file is deleted and theirs is taken.
                if (!mine.filePath.equals(theirs.filePath)) {
                    // key and path are captured as finals for the callback, which runs on the main
                    // thread once the delete has finished.
                    final String path = mine.filePath;
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onFinished(boolean deleted) {
                            if (deleteListener != null) {
                                deleteListener.onDeleted(key, path, deleted);
                            }
                        }
                    }).execute(path);
                }
            }
            // Other's entry object itself goes into this map, so both maps now share it.
            items.put(key, theirs);
        }
    }

    /** Writes the map to the named file of the app's files, in its own binary form. */
    void writeFile(Context context, String filename) throws IOException {
        // Copies first, so the count written matches the entries written even while other threads
        // change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Layout is the count, then for each entry: key, state name, persisted, path,
            // progress. readFile must read in this order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // The state is stored by name, so renaming a State constant makes older files fail
                // to load.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.persisted);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the named file of the app's files, written by {@link #writeFile}; the map has no
     * listeners until a service adopts it.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is not
                // an IOException.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.persisted = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
