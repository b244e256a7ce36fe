package lanbenor.nohadev;

/**
 * Ties one tag read to the activity and the item it was started for.
 */
final class TrackTagsCallback implements IcyDataCallback {
    final Audio454791 activity;
    final AudioItem item;

    TrackTagsCallback(Audio454791 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes the progress dialog, fills the track-info fields and opens the track-info dialog;
     * a null icyData leaves artist, album and year as empty strings rather than null.
     */
    @Override
    public final void onIcyData(IcyData icyData) {
        // The progress dialog goes first, so it is not left under the info dialog.
        this.activity.removeDialog(Audio454791.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopBlinking();
        this.activity.trackInfoTitle = this.item.title;
        if (icyData != null) {
            // Copied as they are; only a null icyData turns them into empty strings.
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
        // Set before showDialog, so the flag already holds when the dialog is built.
        this.activity.showingTrackInfo = true;
        this.activity.updatePlaylistView();
        this.activity.showDialog(Audio454791.DIALOG_TRACK_INFO);
    }
}
