package lanbenor.nohadev;

final class Audio454791$18 implements Runnable {
    final AudioItem item;
    final Audio454791 activity;

    Audio454791$18(Audio454791 audio454791, AudioItem audioItem) {
        this.activity = audio454791;
        this.item = audioItem;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description, every other
     * track-info field blanked.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopProgressUpdates();
        this.activity.updatePlaylistView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateRefreshItem();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
