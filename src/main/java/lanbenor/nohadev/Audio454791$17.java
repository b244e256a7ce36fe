package lanbenor.nohadev;

final class Audio454791$17 implements IcyDataCallback {
    final Audio454791 activity;
    final AudioItem item;

    Audio454791$17(Audio454791 audio454791, AudioItem audioItem) {
        this.activity = audio454791;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3, fills the track-info fields and opens dialog 2; a null icyData leaves
     * artist, album and year as empty strings rather than null.
     */
    @Override
    public final void onIcyData(IcyData icyData) {
        this.activity.removeDialog(3);
        this.activity.stopProgressUpdates();
        this.activity.trackInfoTitle = this.item.title;
        if (icyData != null) {
            this.activity.trackInfoArtist = icyData.artist;
            this.activity.trackInfoAlbum = icyData.album;
            this.activity.trackInfoYear = icyData.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever icyData holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateRefreshItem();
        this.activity.showingTrackInfo = true;
        this.activity.updatePlaylistView();
        this.activity.showDialog(2);
    }
}
