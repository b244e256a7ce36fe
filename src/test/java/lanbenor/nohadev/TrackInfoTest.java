/*
 * Robolectric tests of the track info dialog, run against a real loopback StreamServer and a saved
 * three-row playlist of one asset and two live streams. setUp starts the server and adds a
 * request-counting /bare context. It then saves the playlist with the server's URLs, builds the
 * activity and waits until every row is bound. Each test calls openInfo, which requires the
 * progress dialog, then awaitInfoDialog, which waits for the AlertDialog that replaces it.
 * tearDown closes every stream connection the tests opened before stopping the server, and clears
 * the tags registered on DataSource.
 */
package lanbenor.nohadev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog, opened from a row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The /live handler writes until a write fails, so each connection held here keeps the
     * server's listener count up until tearDown disconnects it.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    /**
     * The handler runs on the server's executor threads, so the count must be atomic.
     */
    private final AtomicInteger bareRequests = new AtomicInteger();
    private HttpServer server;
    private ServiceHost host;
    private ActivityController<Audio454791> controller;

    /** The saved playlist: an asset, a live stream with a status page, and one without. */
    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which is why every URL is built from getAddress().getPort()
        // afterwards.
        server = StreamServer.start(0, new File("stubs/media"));
        // The stream without a status page counts the requests that reach it.
        server.createContext("/bare", ex -> {
            bareRequests.incrementAndGet();
            // A context matches by path prefix, so any path under /bare, a status page included,
            // is counted and answered 404.
            StreamServer.send(ex, 404, "text/plain", "Not found");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Parallel arrays of paths, titles, descriptions and kinds; their order fixes the row
        // indices the tests pass to openInfo: 0 asset, 1 and 2 live.
        ServiceHost.savePlaylist(ServiceHost.PLAYLIST_FILE, ServiceHost.PLAYLIST_KEY,
                new String[]{"tone_a.ogg", base + "/live", base + "/bare"},
                new String[]{"Morning Tone", "Live Radio", "Bare Stream"},
                new String[]{"A tone.", "The stream.", "No status page."},
                new String[]{"audio", "live", "live"});
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio454791.class).setup();
        // Row 2 is the last of the three, so once its view holder exists every row can open its
        // context menu.
        awaitRows();
    }

    @After
    public void tearDown() {
        for (HttpURLConnection c : listeners) {
            c.disconnect();
        }
        host.destroy();
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsItsStatusPageOrTheTitleAlone() throws Exception {
        // Two open stream connections from one host: 2 now, 1 unique, peak 2.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/live").openConnection();
            listeners.add(c);
            // Reading the response code waits for the headers, and the handler counts the listener
            // before sending them, so both are counted before the info is requested.
            assertEquals(200, c.getResponseCode());
        }
        openInfo(1);
        Dialog dialog = awaitInfoDialog();
        // The status page's last field, SONGTITLE, contains a comma of its own and is joined below
        // the track title after a blank line.
        assertEquals("Live Radio\n\nLive Radio, looping web_tone.ogg", text(dialog, R.id.title_text));
        // Built from the page "2,1,2,32,1,32,…": CURRENTLISTENERS 2, STATUS 1 as online, PEAK 2,
        // MAX 32, UNIQUE 1 shown as the total, BITRATE 32.
        String status = "Stream is online\nListeners: 2 now, 1 total\nPeak listeners: 2\n"
                + "Max listeners: 32\nBitrate: 32 kbps";
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals("The stream.", text(dialog, R.id.description_text));

        // Rotation while the dialog shows keeps its fields. (Robolectric does not save and
        // reopen managed dialogs, so the restored activity's fields are read.)
        controller.recreate();
        Audio454791 rotated = controller.get();
        assertTrue(rotated.showingTrackInfo);
        assertEquals("Live Radio\n\nLive Radio, looping web_tone.ogg", rotated.trackInfoTitle);
        assertEquals(status, rotated.trackInfoShoutcast);
        assertEquals("The stream.", rotated.trackInfoDescription);

        // A stream without a status page: the title alone, and it is not asked again.
        awaitRows();
        // The second pass must not reach the server again, so bareRequests stays at 1 after both.
        for (int i = 0; i < 2; i++) {
            openInfo(2);
            dialog = awaitInfoDialog();
            assertEquals("Bare Stream", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
            dialog.dismiss();
            assertEquals(1, bareRequests.get());
        }
    }

    @Test
    public void assetShowsItsOwnTags() throws Exception {
        // Tags keyed by where the asset lies in the package, as the task opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset's start offset within the package keys the tags through the transform set
        // above, so tags added under this source are the ones returned when the task opens the
        // same asset.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio454791/tone_a.ogg");
        DataSource source = DataSource.toDataSource(
                afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nohadev");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        openInfo(0);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Nohadev", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        // An asset has no status page, so the SHOUTcast field stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Hold the task back so that the cancel comes first.
        List<Runnable> held = new ArrayList<>();
        // The executor stores the task's work instead of running it, so nothing in the background
        // has run when the cancel arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        openInfo(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        MetadataTask task = controller.get().infoTask;
        progress.cancel();
        // Runs the callbacks that the cancel posted to the main looper before the activity's state
        // is checked.
        idle();
        assertTrue(task.isCancelled());
        assertNull(controller.get().infoTask);
        assertNull(controller.get().pendingItem);
        assertFalse(progress.isShowing());

        // Running the held work only now stands for a background step that finishes after the
        // cancel.
        for (Runnable r : held) {
            r.run();
        }
        idle();
        // The latest dialog is still the progress, so a cancelled task shows no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Long-presses row {@code index}'s context menu and picks "track info"; the progress shows. */
    private void openInfo(int index) {
        Audio454791 activity = controller.get();
        MenuItem info = ServiceHost.choose(activity, index, Audio454791.ID_CONTEXT_MENU_INFO);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), info.getTitle());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing as soon as the menu item is chosen, before any
        // background work.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    private Dialog awaitInfoDialog() throws InterruptedException {
        // The progress dialog is a ProgressDialog, not an AlertDialog, so this waits until the
        // info dialog has been shown.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void awaitRows() throws InterruptedException {
        host.await(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(2) != null);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Fails on a hidden field, so fields expected to be GONE are checked through findViewById
        // instead.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including results delivered from the
        // background.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
