package lanbenor.nohadev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, {@code <stream address>/7.html}:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}.
 * Without a usable page it reports an error for the stream's address, then {@link TrackInfo#empty()},
 * so only the title is shown.
 */
final class StreamInfoTask extends MetadataTask<String, TrackInfo>
{
    /** The error codes: the page could not be fetched, or is not a status page. */
    static final int ERROR_NO_PAGE = -1;
    /**
     * StreamInfoCallback keeps the stream's address on either of these codes.
     */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final TrackInfoFetcher.Callback callback;
    private String uri;
    private int error;

    StreamInfoTask(TrackInfoFetcher.Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        // Kept so onPostExecute can name the address in onError.
        uri = uris[0];
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri + "/7.html").openConnection();
            // SHOUTcast servers send the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds for connecting and for each read, so a silent server ends as
            // ERROR_NO_PAGE rather than hanging the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    page.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return null;
        }
        try {
            // The song title is last and may itself hold commas.
            String[] f = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // e.g. "1,1,5,100,42,128,Artist - Song, Live" gives online 1, current 1, total 42,
            // peak 5, max 100, bitrate 128 and the description "Artist - Song, Live".
            return new TrackInfo(Integer.parseInt(f[1].trim()), Integer.parseInt(f[0].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[2].trim()),
                    Integer.parseInt(f[3].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
        } catch (IOException | RuntimeException e) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // onError always comes before onTrackInfo, and onTrackInfo never receives null.
        if (info == null) {
            callback.onError(uri, error);
            info = TrackInfo.empty();
        }
        callback.onTrackInfo(info);
    }
}
