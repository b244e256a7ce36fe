package lanbenor.nohadev;

import android.widget.Toast;

/**
 * Shown when no track info could be obtained: closes dialog 3 and shows a long toast.
 */
final class Audio454791$19 implements Runnable {
    final Audio454791 activity;

    Audio454791$19(Audio454791 audio454791) {
        this.activity = audio454791;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
