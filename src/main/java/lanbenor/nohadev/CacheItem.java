package lanbenor.nohadev;

/**
 * What the audio cache knows about one track: its download or play state, whether a downloaded
 * copy is kept on disk, where that copy is, and the saved playback progress.
 */
public class CacheItem {
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every item starts in NONE and not persisted.
     */
    public State state = State.NONE;
    public boolean persisted;
    /**
     * Starts empty rather than null.
     */
    public String filePath = "";
    public int progress;

    /** A fresh item for a track the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
