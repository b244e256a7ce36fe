package lanbenor.nohadev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, {@code <stream address>/7.html}:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}.
 * A server without the page gives {@link TrackInfo#empty()}, so only the title is shown.
 */
final class StreamInfoTask extends MetadataTask<String>
{
    StreamInfoTask(MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0] + "/7.html").openConnection();
            // SHOUTcast servers send the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    page.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            // The song title is last and may itself hold commas.
            String[] f = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new TrackInfo(Integer.parseInt(f[1].trim()), Integer.parseInt(f[0].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[2].trim()),
                    Integer.parseInt(f[3].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
        } catch (IOException | RuntimeException e) {
            // No page, or not a status page.
            return TrackInfo.empty();
        }
    }
}
