package lanbenor.nohadev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME from the app's files and registers the map under
 * that name with {@link AudioCacheService#putCacheMap}. Answers with a LOADED, FILE_NOT_FOUND or
 * ERROR broadcast that carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("lanbenor.nohadev.extra.FILENAME");
        String result = "lanbenor.nohadev.AudioCacheLoader.broadcast.LOADED";
        try {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported apart from real errors.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
        } catch (FileNotFoundException e) {
            result = "lanbenor.nohadev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "lanbenor.nohadev.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filters, or this broadcast does not match
        // them.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so the receiver knows which file and which
        // MERGE_AND_DELETE request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
