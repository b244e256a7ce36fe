package lanbenor.nohadev;

/**
 * Callback tying one track-info fetch to the activity and the item it was started for.
 */
final class StreamInfoCallback implements TrackInfoFetcher.Callback {
    /**
     * Bound to one item, so a late answer is shown for the item it was started for.
     */
    final Audio454791 activity;
    final AudioItem item;

    StreamInfoCallback(Audio454791 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Also called after onError with TrackInfo.empty(), so a failed fetch still reaches
        // showTrackInfo for this item.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only a missing page and a page that is no status page keep the stream's address in
        // lastBadStreamUri; any other code is dropped with no effect on the activity.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.activity.lastBadStreamUri = uri;
        }
    }
}
