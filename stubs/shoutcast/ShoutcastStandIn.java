/*
 * Stand-in for a SHOUTcast radio server, which can't be had here. On localhost it serves:
 *   /live          the station's live stream: an endless 8 kHz 8-bit mono WAV tone at 64 kbps;
 *   /files/NAME    a downloadable recording (four seconds of WAV tone), sent at eight times its
 *                  bitrate;
 *   /about.html    the station's web page;
 *   /7.html        SHOUTcast's status page, worked out from its own state:
 *                  currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * Listeners are the open /live connections; unique ones are counted by address, the peak is the
 * most that were open at once, and past the maximum /live answers 503.
 *
 * Alone: java stubs/shoutcast/ShoutcastStandIn.java [port [song title]]
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastStandIn {
    public static final int DEFAULT_PORT = 8000;
    static final int BYTES_PER_SECOND = 8000;
    static final int BITRATE = BYTES_PER_SECOND * 8 / 1000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int maxListeners;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile String songTitle;
    private volatile boolean running = true;

    public ShoutcastStandIn(int port, String songTitle, int maxListeners) throws IOException {
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "shoutcast-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/live")) {
            live(exchange);
        } else if (path.startsWith("/files/") && path.endsWith(".wav")) {
            byte[] header = wavHeader(4 * BYTES_PER_SECOND);
            byte[] body = new byte[header.length + 4 * BYTES_PER_SECOND];
            System.arraycopy(header, 0, body, 0, header.length);
            tone(body, header.length, body.length - header.length);
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < body.length; sent += BYTES_PER_SECOND) {
                    out.write(body, sent, Math.min(BYTES_PER_SECOND, body.length - sent));
                    out.flush();
                    Thread.sleep(125);
                }
            } catch (InterruptedException e) {
                // the server stops
            }
        } else if (path.equals("/about.html")) {
            send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>About the Station</title>"
                    + "<meta name=\"description\" content=\"Local music and news, day and night.\"></head>"
                    + "<body><h1>About the Station</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html; charset=utf-8", statusPage().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    synchronized String statusPage() {
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners).size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    private void live(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.getResponseHeaders().add("icy-name", "Local Live Radio");
            exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wavHeader(Integer.MAX_VALUE - 36));
                byte[] chunk = new byte[BYTES_PER_SECOND / 10];
                tone(chunk, 0, chunk.length);
                while (running) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 440 Hz tone in unsigned 8-bit samples. */
    private static void tone(byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / BYTES_PER_SECOND));
        }
    }

    private static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(BYTES_PER_SECOND).putInt(BYTES_PER_SECOND).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String title = args.length > 1 ? args[1] : "Morning Jazz";
        ShoutcastStandIn standIn = new ShoutcastStandIn(port, title, 32);
        System.out.println("SHOUTcast stand-in on http://localhost:" + standIn.getPort() + "/ (Ctrl-C stops it)");
    }
}
