package lanbenor.nohadev;

/** Holds the callback through which a track-info fetch reports to the activity. */
final class TrackInfoFetcher
{
    /** Receives the fetched track info, or the address that gave none with its error code. */
    interface Callback
    {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * When StreamInfoTask reports, code is one of its ERROR_ constants.
         */
        void onError(String uri, int code);
    }
}
