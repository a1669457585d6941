/*
 * STAND-IN for the offers server and the conversion tracker that liboffers names (a game's
 * server is not rebuilt). With stubs/hosts given to the JVM as -Djdk.net.hosts.file, their host
 * names lead here:
 *   127.0.0.1:80    GET /offers/offersfeed   -> offersfeed.json of the data folders
 *                   GET /<path>              -> the file at <path> in the data folders (icons)
 *   127.0.0.1:8080  GET .../conversionTracker/startEvent?trackingId=&targetBundleId=
 *                                            -> referral.json of the data folders, or 404
 *                   GET .../conversionTracker/storeEvent?trackingId=&sourceBundleId=&targetBundleId=
 *                                            -> 200
 * A file is looked up in each data folder in turn. Every request is printed with its headers
 * (offers) or parameters (tracker) and kept in requests().
 * Run on its own: java standin.OffersServerStandIn [dataFolder ...]  (default stubs/data)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OffersServerStandIn {
    public static final int OFFERS_PORT = 80;
    public static final int TRACKER_PORT = 8080;

    private final File[] dataFolders;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer offers;
    private HttpServer tracker;

    public OffersServerStandIn(File... dataFolders) {
        this.dataFolders = dataFolders;
    }

    public static void main(String[] args) throws Exception {
        File[] folders = new File[Math.max(args.length, 1)];
        folders[0] = new File("stubs/data");
        for (int i = 0; i < args.length; i++) {
            folders[i] = new File(args[i]);
        }
        final OffersServerStandIn server = new OffersServerStandIn(folders).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("[offers server] serving " + java.util.Arrays.toString(folders) + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public OffersServerStandIn start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        offers = HttpServer.create(new InetSocketAddress(loopback, OFFERS_PORT), 0);
        offers.createContext("/", this::serveOffers);
        tracker = HttpServer.create(new InetSocketAddress(loopback, TRACKER_PORT), 0);
        tracker.createContext("/", this::serveTracker);
        offers.start();
        tracker.start();
        return this;
    }

    public void stop() {
        if (offers != null) {
            offers.stop(0);
            tracker.stop(0);
            offers = null;
        }
    }

    /** Each request seen so far, as "METHOD path" followed by its headers or parameters. */
    public List<String> requests() {
        return requests;
    }

    private void serveOffers(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-crystal-")) {
                headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
            }
        }
        String path = exchange.getRequestURI().getPath();
        log(exchange, headers);
        respond(exchange, find(path.equals("/offers/offersfeed") ? "offersfeed.json" : path.substring(1)));
    }

    private void serveTracker(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new TreeMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        log(exchange, parameters);
        if (path.endsWith("/conversionTracker/startEvent")) {
            respond(exchange, find("referral.json"));
        } else if (path.endsWith("/conversionTracker/storeEvent")) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            respond(exchange, null);
        }
    }

    private void log(HttpExchange exchange, Map<String, String> details) {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + details;
        requests.add(line);
        System.out.println("[offers server] " + line);
    }

    private File find(String relativePath) {
        for (File folder : dataFolders) {
            File file = new File(folder, relativePath);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String decode(String value) {
        return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
