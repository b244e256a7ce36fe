package lanbenor.nohadev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which neither binds them nor
 * runs the started ones: one instance of each service, bound for the activity's binds, and every
 * started intent handed to that instance's onStartCommand.
 */
final class ServiceHost {

    /** The activity's saved playlist file and the key of its playlist. */
    static final String PLAYLIST_FILE = "Audio454791_playlist.json";
    /**
     * Tests write their playlist under this key, the one the activity's playlist has.
     */
    static final String PLAYLIST_KEY = "Audio454791/playlist_881410_772763_454791";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; insertion order makes destroy() follow creation order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Kept so run() can tell the bind's recorded start from real commands.
     */
    private final Intent cacheBind;
    /**
     * Start ids count up from 1 across all services.
     */
    private int startId;

    ServiceHost() {
        // Static state outlives a test: the broadcast singleton's receivers, the loaded playlist.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio454791_PlaylistManager.setCurrentPlaylist(null);
        // The activity binds the cache service with a plain intent and the playback service with
        // its START action: the first is matched by intent, the second is Robolectric's default.
        cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                cacheBind.getComponent(), controller(cacheBind).get().onBind(cacheBind));
        Intent audio = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                controller(audio).get().onBind(audio));
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T get(Class<T> type) {
        // The intent only names the class. A service first reached here is created with this plain
        // intent.
        return type.cast(controller(new Intent(app, type)).get());
    }

    /** Idles the main looper and runs the started services until nothing is left, rounds times. */
    void run(int rounds) throws InterruptedException {
        for (int round = 0; round < rounds; round++) {
            // Idling first records the intents the activity posted before the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Intents started by a command in this loop are delivered in the same round.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind as a start too: the cache service's bind is no command.
                if (!started.filterEquals(cacheBind)) {
                    controller(started).withIntent(started).startCommand(0, ++startId);
                }
            }
            // Lets the worker threads of the intent services and downloads go on.
            Thread.sleep(100);
        }
        // Runs what the last commands posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services, a round at a time, until done; fails after 20 s. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Wall-clock time, since worker threads run in real time and not on the shadow looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked before each round, so a done that never holds fails here and does not loop
            // forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            run(1);
        }
    }

    /** Destroys every service, so that no receiver or worker outlives the test. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so that a later get() creates fresh instances.
        services.clear();
    }

    /** Saves a playlist file as the app does, with the tracks under the key. */
    static void savePlaylist(String filename, String key, String[] files, String[] titles,
            String[] descriptions, String[] types) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = key;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.ownerClass = Audio454791.class.getName();
        savePlaylist(filename, builder.setTracks(files, titles, descriptions, types).build());
    }

    static void savePlaylist(String filename, Playlist playlist) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput(filename, 0))) {
            new Playlist.Loader(playlist).write(out);
        }
    }

    /** Builds the row's context menu, as a long press does, and selects the entry of the group. */
    static MenuItem choose(Audio454791 activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Runs the row's context menu listener, as a long press would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The activity must report the chosen item as handled.
                assertTrue(activity.onContextItemSelected(item));
                return item;
            }
        }
        throw new AssertionError("row " + row + " offers no entry of group " + group);
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        // One controller per class, so every intent for a class reaches the same instance.
        // create() runs only with the first intent.
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException e) {
                // The intent names a class that cannot be loaded.
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }
}
