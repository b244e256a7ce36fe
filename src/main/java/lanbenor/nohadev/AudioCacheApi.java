package lanbenor.nohadev;

/**
 * The cache entry operations {@link AudioCacheService} offers its bound clients.
 */
public interface AudioCacheApi {
    /** Told of every state change of a cache entry. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the state actually changes, so setting the same state
         * again sends nothing.
         */
        void onStatusChanged(String uri, CacheItem.State state);
    }

    void setItemStatus(String uri, CacheItem.State state);

    void setItemPersisted(String uri, boolean persisted);

    void setItemProgress(String uri, int progress);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);
}
