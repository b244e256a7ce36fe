/*
 * Drives the player screen end to end. Each test saves a three-track playlist to the file the
 * activity loads and starts the activity with ServiceHost handling its services. It then taps
 * rows, clicks buttons or menu items and moves the main looper's clock forward. Afterwards it
 * checks AudioService's state and the screen's texts. ShadowMediaPlayer's info provider decides
 * for each data source whether a player ever prepares, and its create listener keeps the newest
 * player. Every action is followed by a host round, so the intent it started reaches the service
 * before anything is asserted.
 */
package lanbenor.nohadev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Playback: the activity drives AudioService (run by ServiceHost) through taps, buttons
 * and menu items; the service plays on Robolectric's ShadowMediaPlayer, where every track lasts
 * 1:23 except the web track, which never gets prepared.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Port 9 on loopback; the info provider gives this source a preparation delay of -1, so its
     * player stays unprepared.
     */
    private static final String WEB = "http://127.0.0.1:9/web_tone.ogg";
    /**
     * 83,000 ms is 1 min 23 s, shown as "1:23"; idling this long lets a started track reach its
     * end.
     */
    private static final int DURATION = 83_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio454791> controller;
    private Audio454791 activity;
    /** The media player the service made last. */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // DataSource objects are compared by value. Every other source gets the full duration and
        // a zero preparation delay, so it prepares as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(WEB))
                ? new ShadowMediaPlayer.MediaInfo(0, -1) : new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Replaced each time the service creates a player, so after a tap it holds the shadow of
        // the track just started.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Written before the host and the activity exist, so the activity's first load finds the
        // file.
        writePlaylist(ServiceHost.PLAYLIST_FILE, ServiceHost.PLAYLIST_KEY);
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio454791.class).setup();
        activity = controller.get();
        host.run(3);
    }

    @After
    public void tearDown() {
        // The activity is finished first; then the host destroys every service, so none outlives
        // the test.
        controller.pause().stop().destroy();
        host.destroy();
    }

    @Test
    public void tapPlaysTrackWithNotificationOpeningActivity() throws Exception {
        // Row 1 is "Morning Tone", which prepares at once, so one round leaves the service
        // Playing.
        tap(1);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("1:23", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Morning Tone", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio454791.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausePlayNextAndStopGoThroughTheService() throws Exception {
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time is hidden at 600 ms and shown again 500 ms later, so it
        // blinks; 1200 ms after play it is still shown.
        idle(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        idle(1200);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Evening Tone", text(R.id.track_title));

        // The extra round lets the service handle whatever the menu click started.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run(1);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        tap(2);
        // Row 2 is the last track; after one full duration it ends, and with repeat OFF nothing
        // follows.
        idle(DURATION);
        assertEquals("OFF stops after the last track", AudioService.State.Stopped, service().getState());

        // Under ONE_TRACK the ended track starts again: the index stays 2 and the new player is
        // really playing.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(2);
        idle(DURATION);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(player.isReallyPlaying());

        // Switched while track 2 repeats, so its end now wraps to index 0, the web track, whose
        // title shows even though its player never prepares.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        idle(DURATION);
        assertEquals("ALL_TRACKS wraps to the first track", 0, service().getPlaylist().getCurrentIndex());
        assertEquals("Web Tone", text(R.id.track_title));
    }

    @Test
    public void trackFailingToPrepareShowsError() throws Exception {
        // Row 0 is the web track, which never prepares, so the service waits in Preparing until
        // the error listener is fired here.
        tap(0);
        assertEquals(AudioService.State.Preparing, service().getState());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // A zero-length idle runs whatever the error callback posted to the main looper.
        idle(0);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Web Tone", text(R.id.track_title));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        // A second file with the same tracks under another key. The PLAY intent names that key and
        // carries the manager's load intent as a PendingIntent, so the three rounds below must
        // load the other playlist before index 2 plays.
        writePlaylist("other.json", "Audio454791/other");
        Intent load = Audio454791_PlaylistManager.createLoadIntent(app, "other.json");
        app.startService(new Intent("lanbenor.nohadev.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("lanbenor.nohadev.extra.TRACK_INDEX", 2)
                .putExtra("lanbenor.nohadev.extra.PLAYLIST_ID", "Audio454791/other")
                .putExtra("lanbenor.nohadev.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0)));
        host.run(3);
        assertEquals("Audio454791/other", service().getPlaylist().id);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service().getState());
    }

    /** Saves a playlist file as the playlist manager would: web track, then the two tones. */
    private static void writePlaylist(String file, String key) throws Exception {
        // All three have empty descriptions and the type "audio", the web URL included.
        ServiceHost.savePlaylist(file, key, new String[] {WEB, "tone_a.ogg", "tone_b.ogg"},
                new String[] {"Web Tone", "Morning Tone", "Evening Tone"},
                new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"});
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    /**
     * The adapter position is the playlist index; the round delivers the intent that the row's
     * click started.
     */
    private void tap(int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run(1);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run(1);
    }

    /**
     * Moves the main looper's clock forward and runs every task due in that time, so timers fire
     * without real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
