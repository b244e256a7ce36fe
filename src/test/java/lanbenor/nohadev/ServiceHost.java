package lanbenor.nohadev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the system's part for the app's services under Robolectric, which neither binds them nor
 * runs the started ones: one instance of each service, bound for the activity's binds, and every
 * started intent handed to that instance's onStartCommand.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Intent cacheBind;
    private int startId;

    ServiceHost() {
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
        return type.cast(controller(new Intent(app, type)).get());
    }

    /** Idles the main looper and runs the started services until nothing is left, rounds times. */
    void run(int rounds) throws InterruptedException {
        for (int round = 0; round < rounds; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind as a start too: the cache service's bind is no command.
                if (!started.filterEquals(cacheBind)) {
                    controller(started).withIntent(started).startCommand(0, ++startId);
                }
            }
            // Lets the worker threads of the intent services and downloads go on.
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys every service, so that no receiver or worker outlives the test. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }
}
