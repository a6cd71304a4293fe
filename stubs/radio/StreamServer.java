package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for an internet radio station's Shoutcast-style stream server, which can't be had
 * here. On 127.0.0.1 it streams one audio file, looped and paced at its bitrate, to each listener
 * at GET /stream, and answers GET /7.html with the status line
 * "current listeners,status,peak,max listeners,unique listeners,bitrate,title" from its own
 * state: status 1 while up, the title being the file's name without its extension. A WAV file's
 * header goes out once, marked as of unknown length, and its samples loop. A listener past the
 * maximum gets 503.
 * <p>
 * Start: {@code java -cp target/classes radio.StreamServer [audio file] [port] [max listeners]
 * [bitrate in kbit/s]} (defaults stubs/radio/tone.wav, 8000, 32 and 64, the tone's own rate).
 */
public class StreamServer {

    public static final int DEFAULT_PORT = 8000;

    private final byte[] header;
    private final byte[] samples;
    private final String contentType;
    private final String title;
    private final int maxListeners;
    private final int bitrate;
    /** Connections now open, by listener address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    public StreamServer(File audio, int maxListeners, int bitrate) throws IOException {
        byte[] data = Files.readAllBytes(audio.toPath());
        int start = samplesOffset(data);
        header = Arrays.copyOf(data, start);
        samples = Arrays.copyOfRange(data, start, data.length);
        if (start > 0) {
            setInt(header, 4, -1);
            setInt(header, start - 4, -1);
        }
        String name = audio.getName();
        contentType = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
        title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** Serves on 127.0.0.1:{@code port} (0 picks a free port); see getAddress(). */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        // Each listener holds a thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    /** Where a WAV file's samples start (its "data" chunk), 0 for any other file. */
    private static int samplesOffset(byte[] data) {
        if (data.length < 12 || !"RIFF".equals(ascii(data, 0)) || !"WAVE".equals(ascii(data, 8))) {
            return 0;
        }
        for (int at = 12; at + 8 <= data.length; at += 8 + getInt(data, at + 4) + (getInt(data, at + 4) & 1)) {
            if ("data".equals(ascii(data, at))) {
                return at + 8;
            }
        }
        return 0;
    }

    private static String ascii(byte[] data, int at) {
        return new String(data, at, 4, StandardCharsets.US_ASCII);
    }

    private static int getInt(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    private static void setInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    private synchronized boolean join(String address) {
        if (current >= maxListeners) {
            return false;
        }
        current++;
        peak = Math.max(peak, current);
        listeners.merge(address, 1, Integer::sum);
        return true;
    }

    private synchronized void leave(String address) {
        current--;
        listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
            exchange.close();
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            // A tenth of a second of audio every tenth of a second.
            byte[] chunk = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
            for (int at = 0; ; Thread.sleep(100)) {
                for (int i = 0; i < chunk.length; i++, at = (at + 1) % samples.length) {
                    chunk[i] = samples[at];
                }
                out.write(chunk);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone, or the server stops.
        } finally {
            leave(address);
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + maxListeners + "," + listeners.size() + "," + bitrate + ","
                    + title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    public static void main(String[] args) throws IOException {
        File audio = new File(args.length > 0 ? args[0] : "stubs/radio/tone.wav");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        int bitrate = args.length > 3 ? Integer.parseInt(args[3]) : 64;
        HttpServer server = new StreamServer(audio, maxListeners, bitrate).start(port);
        System.out.println("Streaming " + audio + " at http://127.0.0.1:" + server.getAddress().getPort()
                + "/stream, status at /7.html");
    }
}
