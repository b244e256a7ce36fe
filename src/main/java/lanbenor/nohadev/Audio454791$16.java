package lanbenor.nohadev;

/**
 * Callback tying one track-info fetch to the activity and the item it was started for.
 */
final class Audio454791$16 implements TrackInfoFetcher.Callback {
    final Audio454791 activity;
    final AudioItem item;

    Audio454791$16(Audio454791 audio454791, AudioItem audioItem) {
        this.activity = audio454791;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the failing text in lastBadHtml; any other code is
        // dropped with no effect on the activity.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
