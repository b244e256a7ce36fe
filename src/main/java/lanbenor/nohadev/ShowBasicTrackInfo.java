/*
 * Holds an activity and an audio item so the basic track-info dialog can be shown later, when run.
 * All trackInfo fields and showingTrackInfo are assigned before showDialog is called.
 */
package lanbenor.nohadev;

final class ShowBasicTrackInfo implements Runnable {
    final AudioItem item;
    final Audio454791 activity;

    ShowBasicTrackInfo(Audio454791 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows the track-info dialog with only the item's title and description, every other
     * track-info field blanked.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio454791.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopBlinking();
        // The playlist view is refreshed once the progress dialog is removed and blinking has
        // stopped.
        this.activity.updatePlaylistView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateRefreshItem();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio454791.DIALOG_TRACK_INFO);
    }
}
