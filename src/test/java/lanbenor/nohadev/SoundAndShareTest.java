/*
 * Tests the row context menu's sound, share, restart and go-to entries. Setup serves stubs/media
 * from a local HTTP server and saves a playlist of an asset tone, a web tone on that server and a
 * live stream. It also mounts external storage, grants write access to it, and waits until all
 * three rows show. Entries are picked through ServiceHost.choose, which builds a row's context
 * menu and selects its item of a given group. Results are read from toasts, dialogs, started
 * activities and services, and from MediaStoreStub, which stores inserted rows.
 */
package lanbenor.nohadev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone / notification / alarm sound, share, and the context menu's playback entries. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String web;
    private ServiceHost host;
    private Audio454791 activity;

    /** Robolectric has no MediaStore: this plays its part, keeping the rows inserted. */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * Row n's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // Ids start at 1: insert returns rows.size() after adding, so id 1 reads rows[0].
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * delete, query and update do nothing; the tests only insert and read types.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(0, new File("stubs/media"));
        // Port 0 was given to the server, so the real port is read back here.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        web = base + "/media/web_tone.ogg";
        ServiceHost.savePlaylist(ServiceHost.PLAYLIST_FILE, ServiceHost.PLAYLIST_KEY,
                new String[]{"tone_a.ogg", web, base + "/live"},
                new String[]{"Morning Tone", "Web Tone", "Live Radio"}, new String[]{"", "", ""},
                new String[]{"audio", "audio", "live"});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio454791.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list showing three children means the saved playlist has loaded.
        host.await(() -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultFromItsFolder() throws Exception {
        // Registered under the "media" authority that MediaStore URIs use, so the app's inserts
        // reach this stub.
        MediaStoreStub media = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        allowWriteSettings(true);
        // An array so the anonymous receiver can count; the wait ends after three RINGTONE_SET
        // broadcasts.
        final int[] set = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { set[0]++; }
        }, new IntentFilter("lanbenor.nohadev.SetRingtoneService.RINGTONE_SET"));
        // Rows 0 and 1 are the asset tone and the web tone; row 0 is used twice.
        choose(0, Audio454791.ID_CONTEXT_MENU_RINGTONE);
        choose(1, Audio454791.ID_CONTEXT_MENU_NOTIFICATION);
        choose(0, Audio454791.ID_CONTEXT_MENU_ALARM);
        host.await(() -> set[0] == 3);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        // Each written file must match its source's length: the asset for row 0 and the served
        // stub file for the web tone.
        File asset = new File("src/main/assets/Audio454791/tone_a.ogg");
        File[] sources = {asset, new File("stubs/media/web_tone.ogg"), asset};
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound URI's id picks the stub row, whose DATA column holds the written
            // file's path; that file's folder is named after the sound type.
            File file = new File(media.rows.get((int) ContentUris.parseId(sound) - 1)
                    .getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(folders[i], file.getParentFile().getName());
            assertEquals(sources[i].length(), file.length());
        }
    }

    @Test
    public void refusesLiveStreamAndMissingStorage() {
        allowWriteSettings(true);
        // Row 2 is the live stream, refused with a toast naming the ringtone; unmounted storage is
        // refused the same way for the alarm.
        choose(2, Audio454791.ID_CONTEXT_MENU_RINGTONE);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, Audio454791.ID_CONTEXT_MENU_ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Neither refusal queued a SetRingtoneService start.
        assertNull(startedSound());
    }

    @Test
    public void withoutWriteSettingsAsksThenResumesOnReturn() {
        // MODE_ERRORED denies the write-settings op, so the app asks first; the dialog's positive
        // button opens the system screen for this package.
        allowWriteSettings(false);
        choose(0, Audio454791.ID_CONTEXT_MENU_NOTIFICATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        assertEquals("package:lanbenor.nohadev", screen.getDataString());
        allowWriteSettings(true);
        // Returning from the screen with the op now allowed resumes the request, which starts
        // SetRingtoneService with the notification type.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        Intent started = startedSound();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("lanbenor.nohadev.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void sharesTrackAndWhatPlays() throws Exception {
        // Row 1's share text is its title and URL; with nothing playing, the toolbar share names
        // the app's title; once row 1 plays, it names that track.
        choose(1, Audio454791.ID_CONTEXT_MENU_SHARE);
        assertEquals("Listening to Web Tone " + web, sharedText());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
        play(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Web Tone " + web, sharedText());
    }

    @Test
    public void restartFromBeginningResetsProgress() throws Exception {
        play(1);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // cacheMap fills in asynchronously, so progress is only written after it exists.
        host.await(() -> cache.cacheMap != null);
        cache.setItemProgress(web, 5000);
        choose(1, Audio454791.ID_CONTEXT_MENU_RESTART_FROM_BEGINNING);
        // Restarting from the beginning set the stored progress of 5000 back to 0.
        assertEquals(0, cache.getItem(web).progress);
    }

    @Test
    public void goToCurrentTrackToastsNoCurrentTrack() throws Exception {
        play(1);
        // Even with row 1 playing, this item answers with the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private void play(int row) throws InterruptedException {
        choose(row, Audio454791.ID_CONTEXT_MENU_PLAY);
        // Waits until AudioService reports playing, which needs the served web tone to prepare.
        host.await(() -> host.get(AudioService.class).isPlaying());
    }

    /** The next SetRingtoneService start among the started services not yet run. */
    private Intent startedSound() {
        // Takes queued starts one by one, discarding those of other services, so each call resumes
        // where the last stopped; returns null once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    private String sharedText() {
        // Takes the next started activity, which must be ACTION_SEND.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int row, int group) {
        ServiceHost.choose(activity, row, group);
    }
}
