package lanbenor.nohadev;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on its own worker thread, sending
 * the ACCEPT_HEADER and refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. CANCEL is taken
 * in onStartCommand, so it reaches the download that is running as well as one still waiting.
 * Reports by local broadcast DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * A download that does not complete leaves no file behind.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "lanbenor.nohadev.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "lanbenor.nohadev.FileDownloader.broadcast.";

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /** Uris of the downloads accepted and not finished; also the lock for cancelled. */
    private final Set<String> pending = new HashSet<>();
    /** Uris of pending downloads asked to cancel; the worker thread checks it as it goes. */
    private final Set<String> cancelled = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        HandlerThread thread = new HandlerThread("FileDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread; requests still queued on it are dropped without a broadcast.
        handler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * A CANCEL for a uri this service does not hold (such as a download queued before a restart)
     * ends cancelled at once. Every request, CANCEL included, is queued to the worker only to stop
     * the service once the downloads before it are done.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // Both sets change under this one lock. A CANCEL either lands while the uri is pending,
        // where the worker sees it, or after the uri is gone.
        synchronized (pending) {
            if (!cancel) {
                pending.add(uri);
            } else if (pending.contains(uri)) {
                cancelled.add(uri);
            } else {
                // Reported here at once, because no worker run holds this uri to report it.
                broadcast(new Intent(BROADCAST_PREFIX + "CANCELLED"), intent);
            }
        }
        // Runs in request order on the one worker thread. stopSelf(startId) stops the service only
        // if no later start has arrived.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                }
                stopSelf(startId);
            }
        });
        // The service is not restarted with these requests if the process is killed.
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String uri) {
        synchronized (pending) {
            return cancelled.contains(uri);
        }
    }

    private void broadcast(Intent broadcast, Intent request) {
        // Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra rides along, so receivers can tell which download a report is about.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Runs on the worker thread. */
    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Stays CANCELLED unless the copy completes or an IOException turns it into ERROR.
        Intent result = new Intent(BROADCAST_PREFIX + "CANCELLED");
        boolean downloaded = false;
        // A CANCEL that came while this request waited ends it here without connecting.
        if (!isCancelled(uri)) {
            broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADING"), request);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // Timeouts throw SocketTimeoutException, an IOException, so they end as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any other code, even another 2xx, ends as ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
                }
                // "text/html; charset=utf-8" is compared as "text/html".
                String type = connection.getContentType();
                // Without a Content-Type the type is empty, so only an empty entry in the list
                // refuses it.
                String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                List<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException(getString(R.string.download_unacceptable_type, mimeType));
                }
                downloaded = copy(connection, uri, file, request);
                if (downloaded) {
                    result = new Intent(BROADCAST_PREFIX + "DOWNLOADED");
                }
            } catch (IOException e) {
                result = new Intent(BROADCAST_PREFIX + "ERROR");
                // Some exceptions carry no message; their toString is sent instead.
                result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Removes the partial file after a cancel or an error.
        if (!downloaded) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        // The uri leaves both sets together. A CANCEL for it after this point is answered at once
        // in onStartCommand.
        synchronized (pending) {
            pending.remove(uri);
            cancelled.remove(uri);
        }
        broadcast(result, request);
    }

    /**
     * Writes the answer's body to file, with a PROGRESS broadcast at most every 250 ms. Returns
     * false when the download was cancelled on the way.
     */
    private boolean copy(HttpURLConnection connection, String uri, File file, Intent request) throws IOException {
        // getContentLength is -1 when the length is unknown or past int range, and total is then
        // 0.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked per chunk. The try closes both streams before download deletes the file.
                if (isCancelled(uri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.uptimeMillis();
                if (now - lastReport >= 250) {
                    lastReport = now;
                    Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                    progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                    broadcast(progress, request);
                }
            }
        }
        return true;
    }
}
