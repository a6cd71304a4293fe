package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for a podcast host, which can't be had here: serves the feed files and audio files of
 * one folder over HTTP on 127.0.0.1, with a content type from each file's extension, and 404 for
 * a file the folder lacks.
 * <p>
 * Start: {@code java -cp target/classes podcasthost.FeedServer [folder] [port]} (defaults
 * stubs/podcasthost/files and 8765).
 */
public class FeedServer {

    public static final int DEFAULT_PORT = 8765;

    /** Serves {@code folder} on 127.0.0.1:{@code port} (0 picks a free port); see getAddress(). */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        return server;
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "xml":
            case "rss":
                return "application/rss+xml";
            case "html":
                return "text/html";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "wav":
                return "audio/wav";
            default:
                return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/podcasthost/files");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        HttpServer server = start(folder, port);
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
