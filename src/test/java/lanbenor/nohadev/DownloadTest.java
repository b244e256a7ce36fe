/*
 * Runs the activity and its services under Robolectric against a local HTTP server that serves
 * files from stubs/media. Downloads are driven through the rows' context menus, the way a user
 * would. Every test starts from emptied cache maps and a saved playlist of four tracks: a real
 * audio file, a 7.html page under the live path, the endless live stream, and an address on port 1
 * of the loopback host. start builds the activity and services and waits until every row is laid
 * out. The helpers then read the cache service's state for a track, and tearDown stops whatever
 * the test created. Every wait on background work goes through a condition passed to host.await,
 * so results are checked once they hold rather than after a fixed delay.
 */
package lanbenor.nohadev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Downloads for offline play, chosen from a row's context menu of the activity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Name of the cache map file that the cache service saves in app storage. OLD_CACHE is a
     * second map, which the service must merge into it and then delete.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio454791_cache.dat";
    /**
     * Served by StreamServer; the downloaded copy of web_tone.ogg is compared byte for byte with
     * the file here.
     */
    private static final File MEDIA = new File("stubs/media");

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceHost host;
    private ActivityController<Audio454791> controller;
    private String web;
    private String html;
    private String live;

    @Before
    public void setUp() throws Exception {
        // Both maps are reset before every test, so entries written by an earlier test cannot leak
        // in.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService.putCacheMap(OLD_CACHE, null);
        // Downloads are written under the external files directory, which needs storage reported
        // as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = StreamServer.start(0, MEDIA);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        web = base + "/media/web_tone.ogg";
        html = base + "/live/7.html";
        live = base + "/live";
        // The app's saved playlist: the activity loads these tracks, all on demand (downloadable).
        ServiceHost.savePlaylist(ServiceHost.PLAYLIST_FILE, ServiceHost.PLAYLIST_KEY,
                new String[] {web, html, live, "http://127.0.0.1:1/none.ogg"},
                new String[] {"Web", "Page", "Live", "Nowhere"}, new String[] {"", "", "", ""},
                new String[] {"audio", "audio", "audio", "audio"});
    }

    @After
    public void tearDown() {
        // Each step is guarded because a test may fail before start() has run; the server needs no
        // guard, since setUp always starts it.
        if (controller != null) controller.pause().stop().destroy();
        if (host != null) host.destroy();
        server.stop(0);
    }

    /** Starts the activity with its services, as the launcher does, until its rows are shown. */
    private void start() throws Exception {
        // The host is created before the activity, so the services the activity starts and binds
        // can be reached through it.
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio454791.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Four items alone are not enough: row 3, the last one, must also have a holder before any
        // row's context menu can be opened.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && list.findViewHolderForAdapterPosition(3) != null);
    }

    /** Selects the entry of the group from the row's context menu, as the user does. */
    private void choose(int row, int group) {
        ServiceHost.choose(controller.get(), row, group);
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    private CacheItem.State state(String uri) {
        return cache().getItem(uri).state;
    }

    /** Downloads the web track from row 0; the player knows the downloaded file only. */
    private File download() throws Exception {
        choose(0, Audio454791.ID_CONTEXT_MENU_START_DOWNLOAD);
        File file = new File(cache().getItemPath(web));
        // Tells the shadow player that the downloaded path is a 1000 ms media that prepares with
        // no delay. This happens right after the download is chosen, before it finishes, so the
        // autoplay that follows can prepare the local file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.await(() -> state(web) == CacheItem.State.DOWNLOADED);
        return file;
    }

    /** True when AudioService plays the web track from its downloaded file. */
    private boolean playsOffline() {
        AudioService audio = host.get(AudioService.class);
        // All three must hold: the current track is the web one, the player is not stopped, and it
        // is not streaming, meaning it plays the file on disk.
        return audio.getCurrentItem() != null && web.equals(audio.getCurrentItem().uri)
                && audio.getState() != AudioService.State.Stopped && !audio.isStreamingItem();
    }

    @Test
    public void downloadEndsDownloadedSavedAndPlays() throws Exception {
        start();
        File file = download();
        assertTrue(cache().isItemCached(web));
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "web_tone.ogg").toPath()),
                Files.readAllBytes(file.toPath()));
        // The copy must land under the app's external files directory.
        assertTrue(file.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        // A non-empty map file shows that the new state has been saved.
        host.await(() -> app.getFileStreamPath(CACHE).length() > 0);
        // The autoplay intent reaches the player once the download is done.
        host.await(this::playsOffline);
    }

    @Test
    public void offlineHtmlAnswerAndUnreachableHostEndInError() throws Exception {
        start();
        // Offline, the download is refused; back online, the two failures below end the
        // download notification.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network stands for being offline; the state staying NONE shows that the
        // first request was refused, not queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(1, Audio454791.ID_CONTEXT_MENU_START_DOWNLOAD);
        assertEquals(CacheItem.State.NONE, state(html));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        choose(1, Audio454791.ID_CONTEXT_MENU_START_DOWNLOAD);
        choose(3, Audio454791.ID_CONTEXT_MENU_START_DOWNLOAD);
        // Row 1's page and row 3's unreachable port must both end in ERROR, and neither may leave
        // a file behind.
        host.await(() -> state(html) == CacheItem.State.ERROR
                && state("http://127.0.0.1:1/none.ogg") == CacheItem.State.ERROR);
        assertFalse(cache().isItemCached(html));
        assertFalse(new File(cache().getItemPath(html)).exists());
        assertFalse(new File(cache().getItemPath("http://127.0.0.1:1/none.ogg")).exists());
        // Once both downloads have failed, the cache service must have left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithoutFile() throws Exception {
        start();
        choose(2, Audio454791.ID_CONTEXT_MENU_START_DOWNLOAD);
        // The target path is known as soon as the download is chosen, before any data arrives.
        File file = new File(cache().getItemPath(live));
        // The live stream never ends: wait for part of it on disk.
        host.await(() -> state(live) == CacheItem.State.DOWNLOADING && file.length() > 0);
        choose(2, Audio454791.ID_CONTEXT_MENU_CANCEL_DOWNLOAD);
        host.await(() -> state(live) == CacheItem.State.CANCELLED);
        // Cancelling removes the partial file as well as the entry's cached status.
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(live));
    }

    @Test
    public void deleteDownloadedRemovesFile() throws Exception {
        start();
        File file = download();
        // Deleting must remove both the cached status and the file on disk.
        choose(0, Audio454791.ID_CONTEXT_MENU_DELETE_DOWNLOADED);
        host.await(() -> !cache().isItemCached(web));
        assertFalse(file.exists());
    }

    @Test
    public void cacheSurvivesRestartAndPlaysWithoutServer() throws Exception {
        start();
        File file = download();
        // Kept so the file path can be compared after the restart.
        CacheItem before = cache().getItem(web);
        host.await(() -> app.getFileStreamPath(CACHE).length() > 0);
        // Restart: activity and services gone, the registry empty; the saved file brings it back.
        controller.pause().stop().destroy();
        host.destroy();
        // Forgets the services started so far, so the second start() begins from none.
        shadowOf(app).clearStartedServices();
        AudioCacheService.putCacheMap(CACHE, null);
        // With the server stopped, the final play can only succeed from the downloaded file.
        server.stop(0);
        start();
        host.await(() -> cache().isItemCached(web));
        // The activity checks the loaded entries against the disk each time it binds the cache.
        controller.stop().restart();
        host.await(() -> {
            // trackCacheTask is a private field of the activity, read by reflection; FINISHED
            // means the check against the disk has run to the end.
            AsyncTask<?, ?, ?> check = ReflectionHelpers.getField(controller.get(), "trackCacheTask");
            return check != null && check.getStatus() == AsyncTask.Status.FINISHED;
        });
        assertTrue(cache().isItemCached(web));
        assertEquals(before.filePath, cache().getItem(web).filePath);
        assertTrue(file.exists());
        choose(0, Audio454791.ID_CONTEXT_MENU_PLAY);
        host.await(this::playsOffline);
    }

    @Test
    public void oldActivityCacheIsMergedOnceAndDeleted() throws Exception {
        // One entry in each map: after start, both must be cached and the old map file must be
        // gone.
        writeMap(CACHE, "http://127.0.0.1/kept.ogg", CacheItem.State.DOWNLOADED);
        writeMap(OLD_CACHE, "http://127.0.0.1/merged.ogg", CacheItem.State.DOWNLOADED);
        start();
        host.await(() -> cache().isItemCached("http://127.0.0.1/merged.ogg")
                && !app.getFileStreamPath(OLD_CACHE).exists());
        assertTrue(cache().isItemCached("http://127.0.0.1/kept.ogg"));
        // The old map is marked not found, so it is not merged a second time.
        assertTrue(AudioCacheService.isMarkedNotFound(app, OLD_CACHE));
    }

    @Test
    public void queuedDownloadStartsOnUnmeteredNetworkOnly() throws Exception {
        // A queued entry is one waiting for a suitable network before its download begins.
        writeMap(CACHE, web, CacheItem.State.QUEUED);
        start();
        host.await(() -> state(web) == CacheItem.State.QUEUED);
        // TrackCacheTask runs whenever the activity binds the cache: not on a metered network...
        controller.stop().restart();
        // After these runs the entry must still be QUEUED, since the test's default network is not
        // Wi-Fi.
        host.run(5);
        assertEquals(CacheItem.State.QUEUED, state(web));
        // ...but on Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Restarting binds the cache again, which runs TrackCacheTask now that a connected Wi-Fi
        // network is active.
        controller.stop().restart();
        host.await(() -> state(web) == CacheItem.State.DOWNLOADED);
    }

    /** A cache map file holding one track in the given state, downloaded when DOWNLOADED. */
    private void writeMap(String name, String uri, CacheItem.State state) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(uri, state);
        // The persisted flag follows the state: it is true only for a DOWNLOADED entry.
        map.setPersisted(uri, state == CacheItem.State.DOWNLOADED);
        map.setPath(uri, "/sdcard/" + uri.hashCode());
        map.writeFile(app, name);
    }
}
