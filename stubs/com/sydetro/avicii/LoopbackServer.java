// A stand-in for the remote audio host and the Shoutcast server that the track arrays point at.
package com.sydetro.avicii;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loopback server that the track arrays point at (http://localhost:18089): /audio/NAME serves a WAV
 * file, /live a live stream's first bytes and /live/7.html its Shoutcast status page. A test may put
 * other answers under any path with {@link #serve}; close() stops it.
 */
public class LoopbackServer implements AutoCloseable {
    public static final int PORT = 18089;
    public static final String STATUS_PAGE =
            "<html><body>12,1,40,500,9,128,Some Artist - Some Song</body></html>";

    private final HttpServer server;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();

    public LoopbackServer() throws IOException {
        byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/Audio515869/intro.wav"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] answer = answers.get(path);
            byte[] body;
            String type;
            if (answer != null) {
                type = answer[0];
                body = answer[1].getBytes("UTF-8");
            } else if (path.startsWith("/audio/")) {
                type = "audio/wav";
                body = wav;
            } else if (path.endsWith("/7.html")) {
                type = "text/html";
                body = STATUS_PAGE.getBytes("UTF-8");
            } else if (path.equals("/live")) {
                type = "audio/mpeg";
                body = new byte[1024];
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Answers requests for path with the given content type and text from now on. */
    public void serve(String path, String contentType, String text) {
        answers.put(path, new String[] {contentType, text});
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
