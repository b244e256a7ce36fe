/*
 * Tests the toolbar colours and the playlist side of the app. That covers the playlist manager
 * service's load, expand and save broadcasts and the saved file's round trip and age check. It
 * covers the expander that resolves .m3u and .pls links through a local HTTP server, Playlist's
 * advance and previous rules, and the mode indicators and menu. A local receiver records each
 * manager broadcast as a short string, and tests compare those lists once ServiceHost has run the
 * services until an expected broadcast appears. The tall screen qualifier gives the list room to
 * lay out every row the tests read.
 */
package lanbenor.nohadev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The toolbar colours; the playlist: list, manager, loader, expander, modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistTest {
    /**
     * Prefix of the manager's action names; onReceive strips it plus "broadcast." (ten characters)
     * to keep only the last word.
     */
    private static final String MANAGER = "lanbenor.nohadev.Audio454791.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager's broadcasts, with their status extra. */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Must follow the host, because the host's constructor clears LocalBroadcastManager's
        // singleton and every receiver registered on it.
        listen();
    }

    /** Keeps the playlist manager's broadcasts; a new ServiceHost drops the receivers before it. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(MANAGER + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("lanbenor.nohadev.PlaylistManager.extra.STATUS");
                // For example, "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; with no status the action word
                // stands alone.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void toolbarThemeColoursTitleAndControls() throws Exception {
        Audio454791 activity = start().get();
        assertEquals("Audio Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // colorPrimary as resolved through ToolbarTheme, the value every toolbar colour below is
        // compared with.
        TypedArray a = new ContextThemeWrapper(activity, R.style.ToolbarTheme).obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int primary = a.getColor(0, 0);
        // The bar's layout has that colour already: the swatch handed over after onCreate must be it too.
        assertEquals(primary, (int) ReflectionHelpers.getField(activity, "toolbarColor"));
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        int tint = ((PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.play)).getColorFilter()).getColor();
        // 4.5:1 is the usual minimum contrast ratio for legible text, checked between the play
        // icon's tint and the bar.
        assertTrue(ColorUtils.calculateContrast(tint, primary) >= 4.5);
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksNextStartLoadsThem() throws Exception {
        // Every source lasts 60 s and prepares at once, so a tapped row can reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audio454791> first = start();
        awaitSaved();
        // With no saved file yet, the manager reports NOT_FOUND, expands the resource tracks, then
        // saves them, in that order.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", "" + broadcasts);
        Audio454791 activity = first.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The click's intent is peeked, not taken, so the host round below still runs it.
        list.getChildAt(2).performClick();
        assertEquals(2, shadowOf(app).peekNextStartedService().getIntExtra("lanbenor.nohadev.extra.TRACK_INDEX", -1));
        host.run(3);
        Resources res = activity.getResources();
        String[] files = res.getStringArray(R.array.Audio454791_track_files);
        String[] titles = res.getStringArray(R.array.Audio454791_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio454791_track_descriptions);
        // Every plain entry is a row; the link (port 8000, no server there) is expanded or left out.
        for (int i = 0; i < files.length; i++) {
            if (!files[i].endsWith(".m3u")) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                assertEquals(titles[i], text(row, R.id.playlist_row_title));
                assertEquals(descriptions[i], text(row, R.id.playlist_row_description));
                // Only row 2's state label is visible; text() turns hidden labels into "".
                assertEquals(i == 2 ? "Playing" : "", text(row, R.id.playlist_row_state));
            }
        }
        // A long press opens a dialog titled with that row's track.
        assertTrue(list.getChildAt(1).performLongClick());
        assertEquals(titles[1], shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        // The app closes (saving again) and starts anew in a new process: it loads the saved file.
        int rows = list.getAdapter().getItemCount();
        // Closing the activity saves again; the rounds let that save finish before every service
        // is destroyed.
        first.pause().stop().destroy();
        host.run(3);
        host.destroy();
        // A new host clears the broadcast singleton and the current playlist, as a new process
        // would, so the receiver is registered again and the old record emptied.
        host = new ServiceHost();
        listen();
        broadcasts.clear();
        list = (RecyclerView) start().get().findViewById(R.id.recycler);
        awaitSaved();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", "" + broadcasts);
        // An equal row count shows that the loaded file holds what the first start expanded.
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void savedFileLoadsBackEqualUnlessStaleOrBroken() throws Exception {
        // Three tracks with ALL_TRACKS, SHUFFLE, index 2 and a shuffle order built from it, so
        // each field the loader writes differs from its default.
        Playlist playlist = build(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        ServiceHost.savePlaylist(ServiceHost.PLAYLIST_FILE, playlist);
        // The activity's max age (a day), then one the file is older than.
        assertEquals("PLAYLIST_LOADED FRESH", load(86400000L));
        Playlist loaded = Audio454791_PlaylistManager.getCurrentPlaylist();
        // Both sides are gathered into lists, so a single failure message shows every field at
        // once.
        assertEquals(Arrays.asList(playlist.id, playlist.folder, playlist.items, 2, playlist.shuffleOrder,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE), Arrays.asList(loaded.id, loaded.folder,
                loaded.items, loaded.getCurrentIndex(), loaded.shuffleOrder, loaded.repeatMode, loaded.shuffleMode));
        // Sleeping 5 ms makes the file older than the 1 ms max age; the manager answers STALE and
        // keeps STALE as its status.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE STALE", load(1L));
        // A file that is no playlist ends in an error, so a later start loads again.
        try (FileOutputStream out = app.openFileOutput(ServiceHost.PLAYLIST_FILE, 0)) {
            out.write('x');
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING ERROR_LOADING", load(0L));
    }

    @Test
    public void expanderReplacesLinksWithTheirStreams() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = StreamServer.start(0, new File("stubs/media"));
        String base = "http://localhost:" + server.getAddress().getPort();
        // The local tone stays an ON_DEMAND item. radio.m3u and radio.pls each become the server's
        // /live stream titled "Live Radio" but keep their own descriptions, and missing.m3u is
        // dropped.
        Playlist playlist = new Playlist.Expander("Audio454791/p", "p").addTracks(
                new String[] {"tone_a.ogg", base + "/radio.m3u", base + "/missing.m3u", base + "/radio.pls"},
                new String[] {"Tone", "M3U", "Missing", "PLS"}, new String[] {"d0", "d1", "d2", "d3"},
                new String[] {"audio", "live", "live", "live"}).build();
        assertEquals(Arrays.asList(new AudioItem("Tone", "d0", "tone_a.ogg", AudioItem.StreamType.ON_DEMAND),
                new AudioItem("Live Radio", "d1", base + "/live", AudioItem.StreamType.LIVE),
                new AudioItem("Live Radio", "d3", base + "/live", AudioItem.StreamType.LIVE)), playlist.items);
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = build(4);
        // OFF: from no track to the first; both ends stop.
        moves(p.advance(Playlist.AdvanceReason.MANUAL), true, p, 0);
        moves(p.previous(), false, p, 0);
        p.setCurrentIndex(3);
        // From the last track an ended track stays put and advance returns false; previous from 3
        // goes to 2.
        moves(p.advance(Playlist.AdvanceReason.TRACK_ENDED), false, p, 3);
        moves(p.previous(), true, p, 2);
        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        moves(p.previous(), true, p, 3);
        moves(p.advance(Playlist.AdvanceReason.TRACK_ENDED), true, p, 0);
        // ONE_TRACK: an ended track plays again, the next button moves on but not past the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        moves(p.advance(Playlist.AdvanceReason.TRACK_ENDED), true, p, 1);
        moves(p.advance(Playlist.AdvanceReason.MANUAL), true, p, 2);
        p.setCurrentIndex(3);
        moves(p.advance(Playlist.AdvanceReason.MANUAL), false, p, 3);
        // SHUFFLE: a round from the current track visits every track once and previous goes back;
        // under ALL_TRACKS the round starts over.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        // The round starts at the current index 2. The loop stops at the first false advance and
        // never runs more than 8 times, so a size of 4 means three moves and then a stop.
        List<Integer> round = new ArrayList<>(Arrays.asList(2));
        for (int i = 0; i < 8 && p.advance(Playlist.AdvanceReason.MANUAL); i++) {
            round.add(p.getCurrentIndex());
        }
        assertEquals(4, round.size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(round));
        // previous from the round's fourth track returns to its third.
        moves(p.previous(), true, p, round.get(2));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(round.get(3));
        // From the round's last track, an ended track under ALL_TRACKS goes back to 2, where the
        // shuffle began.
        moves(p.advance(Playlist.AdvanceReason.TRACK_ENDED), true, p, 2);
    }

    @Test
    public void indicatorsAndMenuSetTheModes() throws Exception {
        Audio454791 activity = start().get();
        awaitSaved();
        // The activity's preferences store the enum names under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = activity.getSharedPreferences("lanbenor.nohadev.AudioActivity", 0);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Two clicks on the repeat indicator end on ALL_TRACKS, as the toast and the saved value
        // show.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE ALL_TRACKS", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
        // The menu is rebuilt and a round run before the checked items are read, so they reflect
        // the saved modes.
        activity.invalidateOptionsMenu();
        host.run(1);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        // Selecting the item directly returns true and saves ONE_TRACK.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single)));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    private static void moves(boolean moved, boolean expected, Playlist p, int index) {
        assertEquals(expected, moved);
        assertEquals(index, p.getCurrentIndex());
    }

    /**
     * n tracks named t0, t1, …, with each name used as file, title, description and type, under
     * one fixed key.
     */
    private Playlist build(int n) {
        String[] names = new String[n];
        Arrays.setAll(names, i -> "t" + i);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio454791/p";
        return builder.setTracks(names, names, names, names).build();
    }

    /**
     * Two rounds run the services that the activity started or bound during setup.
     */
    private ActivityController<Audio454791> start() throws Exception {
        ActivityController<Audio454791> controller = Robolectric.buildActivity(Audio454791.class).setup();
        host.run(2);
        return controller;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden view counts as "", so rows whose labels are hidden compare equal to empty
        // strings.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Has the playlist manager load the saved file: its answer and the status it keeps. */
    private String load(long maxAge) throws Exception {
        // Cleared so the wait ends on this load's first broadcast; the answer then has the status
        // appended, for example "PLAYLIST_NOT_LOADED STALE STALE".
        broadcasts.clear();
        app.startService(new Intent(MANAGER + "action.LOAD", null, app, Audio454791_PlaylistManager.class)
                .putExtra("lanbenor.nohadev.PlaylistManager.extra.FILENAME", ServiceHost.PLAYLIST_FILE)
                .putExtra("lanbenor.nohadev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        host.await(() -> !broadcasts.isEmpty());
        return String.join(", ", broadcasts) + " " + Audio454791_PlaylistManager.getStatus(app);
    }

    /**
     * One more round after the save broadcast lets the main looper run what it posted.
     */
    private void awaitSaved() throws Exception {
        host.await(() -> broadcasts.contains("PLAYLIST_SAVED"));
        host.run(1);
    }
}
