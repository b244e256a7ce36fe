package lanbenor.nohadev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file other than the current
 * one, named by AUDIO_CACHE_FILENAME: in its registered map when there is one, else in the map
 * read from the file, and writes the file. Answers with SAVED, with CANCELLED when that cache file
 * exists neither registered nor on disk, or with ERROR; the broadcast carries all the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("lanbenor.nohadev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("lanbenor.nohadev.extra.KEY");
        String result = "lanbenor.nohadev.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A registered map is changed in memory as well, so the service's map and the file
            // stay in step.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The file is read only when it exists, so a missing file gives CANCELLED rather than
            // an ERROR from FileNotFoundException.
            if (map == null && getFileStreamPath(filename).exists()) {
                map = AudioCacheMap.readFile(this, filename);
            }
            if (map == null) {
                result = "lanbenor.nohadev.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Path and persisted are set before the state, so a listener told of DOWNLOADED
                // already finds the path.
                map.setPath(key, intent.getStringExtra("lanbenor.nohadev.extra.PATH"));
                map.setPersisted(key, true);
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                map.writeFile(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "lanbenor.nohadev.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back, so the receiver gets KEY, PATH and the autoplay extras of the
        // request it answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
