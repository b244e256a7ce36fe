package lanbenor.nohadev;

/**
 * Track metadata shown in the track info dialog: the SHOUTcast figures of a live stream and a
 * description (the song title).
 */
final class TrackInfo
{
    /** The shared "no metadata" instance; callers compare against it by identity. */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    final int online;
    final int currentListeners;
    /**
     * Filled from the page's UNIQUE field by StreamInfoTask.
     */
    final int totalListeners;
    final int peakListeners;
    final int maxListeners;
    /** Bitrate in kbit/s. */
    final int bitrate;
    private final String description;

    /**
     * The argument order is not the status page's field order; StreamInfoTask reorders the fields.
     */
    TrackInfo(int online, int currentListeners, int totalListeners, int peakListeners,
              int maxListeners, int bitrate, String description)
    {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** Never null; empty when there is no description. */
    String getDescription()
    {
        return description;
    }

    /**
     * Always the same instance: every figure 0 and the description "".
     */
    static TrackInfo empty()
    {
        return EMPTY;
    }
}
