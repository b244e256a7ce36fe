package lanbenor.nohadev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that
 * file in the app's files. Answers with SAVED, with CANCELLED when no map is registered under the
 * name, or with ERROR; the broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts the saver and the updater with startForegroundService, so they go
     * to the foreground as soon as they are created.
     */
    static void enterForeground(Service service) {
        // After startForegroundService the service must call startForeground within a few seconds
        // or the system stops the app; onCreate is the earliest point. The saver and the updater
        // share the notification id, so they show one notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_cache_saving))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("lanbenor.nohadev.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "lanbenor.nohadev.AudioCacheSaver.broadcast.SAVED";
        // Without a registered map there is nothing to write, and the file on disk is left as it
        // is.
        if (map == null) {
            result = "lanbenor.nohadev.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.writeFile(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "lanbenor.nohadev.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, unlike the loader and the updater, which return all the
        // request's extras.
        broadcast.putExtra("lanbenor.nohadev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
