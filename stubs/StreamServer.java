/*
 * Stand-in for the playlists' outside stream server (not part of the app): a small HTTP server on this machine.
 * Run: java stubs/StreamServer.java PORT
 * - /NAME        serves stubs/audio/NAME (the remote files of the playlists)
 * - /live        a never-ending live stream: stubs/audio/live.mp3 over and over, paced at its bitrate
 * - /7.html      the status line of the live stream, "listeners,status,peak,max,unique,bitrate,song", computed from
 *                the open /live connections and the file it plays
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StreamServer {
    /**
     * MAX_LISTENERS is a fixed value, and live() never compares the count with it, so the stub
     * serves any number of /live listeners. A SHOUTcast server reports its configured maximum and
     * turns away listeners beyond it.
     */
    static final int MAX_LISTENERS = 32;
    static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    static File folder;
    static final Map<String, Integer> listeners = new HashMap<>();
    static int current, peak;

    public static void main(String[] args) throws IOException {
        folder = new File("stubs", "audio");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StreamServer::handle);
        server.start();
        System.out.println("StreamServer listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.indexOf("..") >= 0 || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        if (!exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseBody().write(body);
        }
    }

    static synchronized String status() throws IOException {
        File live = new File(folder, "live.mp3");
        // The status field is 1 whenever live.mp3 exists, and the song title is that file's name
        // without ".mp3". A SHOUTcast server reports whether a source is connected and the title
        // that source sends.
        return current + "," + (live.isFile() ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + listeners.size()
                + "," + bitrate(Files.readAllBytes(live.toPath())) + "," + live.getName().replaceFirst("\\.mp3$", "");
    }

    static synchronized void listen(String address, int change) {
        int count = listeners.getOrDefault(address, 0) + change;
        if (count > 0) {
            listeners.put(address, count);
        } else {
            listeners.remove(address);
        }
        current += change;
        peak = Math.max(peak, current);
    }

    /** Bitrate in kbit/s of the first MPEG-1/2 layer III frame header after the ID3 tag. */
    static int bitrate(byte[] data) {
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                int index = (data[i + 2] & 0xf0) >> 4;
                boolean mpeg1 = (data[i + 1] & 0x08) != 0;
                if (index > 0 && index < 15) {
                    return mpeg1 ? MPEG1_BITRATES[index] : MPEG2_BITRATES[index];
                }
            }
        }
        return 0;
    }

    static void live(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(new File(folder, "live.mp3").toPath());
        int bytesPerSecond = Math.max(1, bitrate(data) * 1000 / 8);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "live");
        exchange.sendResponseHeaders(200, 0);
        listen(address, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int offset = 0; offset < data.length; offset += bytesPerSecond) {
                    out.write(data, offset, Math.min(bytesPerSecond, data.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away
        } finally {
            listen(address, -1);
        }
    }
}
