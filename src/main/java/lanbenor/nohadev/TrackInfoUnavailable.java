package lanbenor.nohadev;

import android.widget.Toast;

/**
 * Shown when no track info could be obtained: closes the progress dialog and shows a long toast.
 */
final class TrackInfoUnavailable implements Runnable {
    final Audio454791 activity;

    TrackInfoUnavailable(Audio454791 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops the dialog's saved state, so the next showDialog builds it anew.
        this.activity.removeDialog(Audio454791.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
