package lanbenor.nohadev;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in web/radio server for this machine: the app's web and live tracks point at
 * http://localhost:8000/. Not part of the app.
 *
 * <p>Run: {@code java stubs/server/StreamServer.java [port=8000] [dir=stubs/media]}; tests may call
 * {@link #start(int, File)} and stop the returned server. It serves, on the loopback address:
 * <ul>
 * <li>/media/&lt;file&gt; the files of dir;</li>
 * <li>/live a live stream (audio/ogg, chunked) looping the first .ogg file of dir, paced to
 * {@value #BITRATE} kbit/s;</li>
 * <li>/live/7.html the SHOUTcast status page
 * {@code CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE}, counting the open /live
 * connections;</li>
 * <li>/radio.m3u and /radio.pls listing http://localhost:&lt;port&gt;/live.</li>
 * </ul>
 */
public class StreamServer
{
    static final int MAX_LISTENERS = 32;
    /** CHUNK bytes every PAUSE milliseconds make BITRATE kbit/s. */
    static final int CHUNK = 1000;
    static final int PAUSE = 250;
    static final int BITRATE = 32;

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File dir = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, dir);
        System.out.println("StreamServer on http://localhost:" + port + "/ serving " + dir);
    }

    public static HttpServer start(int port, File dir) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each listener holds its thread while it listens; daemon threads let a test JVM exit.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        String live = "http://localhost:" + server.getAddress().getPort() + "/live";
        AtomicInteger current = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        Map<String, Integer> hosts = new ConcurrentHashMap<>();

        server.createContext("/media/", ex -> {
            File file = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            String name = file.getName();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg"
                    : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.createContext("/radio.m3u", ex -> send(ex, 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Live Radio\n" + live + "\n"));
        server.createContext("/radio.pls", ex -> send(ex, 200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=" + live + "\nTitle1=Live Radio\nLength1=-1\nVersion=2\n"));
        // STATUS is always 1 here; a SHOUTcast server reports 0 while no source is connected.
        server.createContext("/live/7.html", ex -> send(ex, 200, "text/html", "<html><body>"
                + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + hosts.size() + ","
                + BITRATE + ",Live Radio, looping " + liveFile(dir).getName() + "</body></html>"));
        server.createContext("/live", ex -> {
            if (!ex.getRequestURI().getPath().equals("/live")) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            byte[] audio = Files.readAllBytes(liveFile(dir).toPath());
            String host = ex.getRemoteAddress().getAddress().getHostAddress();
            peak.accumulateAndGet(current.incrementAndGet(), Math::max);
            hosts.merge(host, 1, Integer::sum);
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            try (OutputStream out = ex.getResponseBody()) {
                ex.sendResponseHeaders(200, 0);
                for (int pos = 0; ; ) {
                    int n = Math.min(CHUNK, audio.length - pos);
                    out.write(audio, pos, n);
                    out.flush();
                    pos = (pos + n) % audio.length;
                    Thread.sleep(PAUSE);
                }
            } catch (IOException | InterruptedException e) {
                // The listener went away (or the server stopped).
            } finally {
                current.decrementAndGet();
                hosts.computeIfPresent(host, (k, n) -> n == 1 ? null : n - 1);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    /** The file the live stream loops: the first .ogg of dir by name. */
    static File liveFile(File dir)
    {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".ogg"));
        Arrays.sort(files);
        return files[0];
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
