// Stands in for the signage content server, which can't be had here: a small working replacement
// on the JDK's own HTTP server. Each location is a folder <content>/<location>/ holding
// playlist.txt (one "<status> <title>" a line), banner.txt and videos/<title>.
// Start it with: java stubs/ContentServer.java <content-folder> <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer {
    private static final String TEXT = "text/plain; charset=utf-8";
    private final Path content;
    private final PrintStream log;
    private final HttpServer server;

    public ContentServer(Path content, int port, PrintStream log) throws IOException {
        this.content = content;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "/<location>/<name>.php" or "/<location>/videos/<title>"
        String[] parts = exchange.getRequestURI().getPath().split("/", 3);
        Path folder = parts.length == 3 ? content.resolve(parts[1]) : null;
        if (folder == null || !Files.isDirectory(folder)) {
            reply(exchange, 404, TEXT, new byte[0]);
            return;
        }
        String location = parts[1], name = parts[2].replaceFirst("\\.php$", "");
        log.println(name + " " + location);
        if (name.equals("videostatus")) {
            StringBuilder json = new StringBuilder("[");
            String videos = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + location + "/videos/";
            for (String line : Files.readAllLines(folder.resolve("playlist.txt"))) {
                String[] entry = line.trim().split("\\s+", 2);
                if (entry.length == 2) {
                    json.append(json.length() > 1 ? "," : "").append("{\"status\":").append(quote(entry[0]))
                            .append(",\"title\":").append(quote(entry[1]))
                            .append(",\"filename\":").append(quote(videos + entry[1])).append('}');
                }
            }
            reply(exchange, 200, "application/json; charset=utf-8", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("showbanner")) {
            Path banner = folder.resolve("banner.txt");
            String text = Files.exists(banner) ? Files.readString(banner).trim() : "";
            reply(exchange, 200, TEXT, text.getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("active") || name.equals("cleartext")) {
            reply(exchange, 200, TEXT, new byte[0]);
        } else if (name.startsWith("videos/") && Files.isRegularFile(folder.resolve(name))) {
            reply(exchange, 200, "video/mp4", Files.readAllBytes(folder.resolve(name)));
        } else {
            reply(exchange, 404, TEXT, new byte[0]);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(Paths.get(args[0]), Integer.parseInt(args[1]), System.out);
        System.out.println("content server: http://localhost:" + server.port() + "/ from " + args[0]);
    }
}
