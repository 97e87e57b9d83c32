// Stand-in for the app's backend: serves stubs/server/site/ on http://localhost:8642/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The backend replacement. It serves the files under {@code stubs/server/site/} by path
 * ({@code site/} when started from {@code stubs/server}); a request for {@code X.gz} with no such
 * file gets {@code X.json} gzipped; {@code /weather?postal=P&units=U} gets {@code weather/P/U.json}; report
 * paths (metrics, reminder, push, Adagogo impressions) without a file get an empty 200; anything
 * else missing is a 404. Every request line is printed and kept for tests.
 * Run it alone with {@code java stubs/server/StubServer.java}.
 */
public final class StubServer {
    public static final int PORT = 8642;
    private static final String[] REPORT_PATHS = {"/metrics/", "/reminder", "/push/", "/adagogo/impression"};

    /**
     * Robolectric loads this class once per sandbox (tests with another graphics mode get another
     * one), so the request log is kept in the system properties, shared by every copy of the class;
     * only the first copy listens on the port.
     */
    private static final String SHARED_REQUESTS = StubServer.class.getName() + ".requests";

    private static StubServer running;

    private final Path mSite;
    private final List<String> mRequests;

    private StubServer(Path site, List<String> requests) {
        mSite = site;
        mRequests = requests;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Serving " + running.mSite.toAbsolutePath() + " on http://localhost:" + PORT + "/");
    }

    /** Starts the server once per JVM; later calls return the running one. */
    @SuppressWarnings("unchecked")
    public static synchronized StubServer start() {
        if (running == null) {
            Path site = Paths.get("stubs", "server", "site");
            site = Files.isDirectory(site) ? site : Paths.get("site");
            Properties properties = System.getProperties();
            synchronized (properties) {
                List<String> requests = (List<String>) properties.get(SHARED_REQUESTS);
                if (requests != null) {
                    running = new StubServer(site, requests);
                    return running;
                }
                StubServer server = new StubServer(site, new ArrayList<>());
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                    http.createContext("/", server::handle);
                    http.setExecutor(Executors.newCachedThreadPool());
                    http.start();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot listen on port " + PORT, e);
                }
                properties.put(SHARED_REQUESTS, server.mRequests);
                running = server;
            }
        }
        return running;
    }

    /** Every request line ("path?query") so far, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void clearRequests() {
        synchronized (mRequests) {
            mRequests.clear();
        }
    }

    /** Waits until a request line starting with the prefix has come in. */
    public boolean awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mRequests) {
            while (true) {
                for (String request : mRequests) {
                    if (request.startsWith(prefix)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                mRequests.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        String line = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        synchronized (mRequests) {
            mRequests.add(line);
            mRequests.notifyAll();
        }
        exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] body = new byte[0];
        Path file = file(path.startsWith("/weather") ? "/weather/" + param(uri.getRawQuery(), "postal") + "/" + param(uri.getRawQuery(), "units") + ".json" : path);
        Path json = path.endsWith(".gz") ? file(path.substring(0, path.length() - 3) + ".json") : null;
        if (file != null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
        } else if (json != null && Files.isRegularFile(json)) {
            body = gzip(Files.readAllBytes(json));
            exchange.getResponseHeaders().set("Content-Type", "application/gzip");
        } else if (!isReportPath(path)) {
            status = 404;
        }
        System.out.println(exchange.getRequestMethod() + " " + line + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The site file for a URL path, or null for a path outside the site. */
    private Path file(String path) {
        Path file = mSite.resolve(path.substring(1)).normalize();
        return file.startsWith(mSite) ? file : null;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static boolean isReportPath(String path) {
        for (String prefix : REPORT_PATHS) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) {
            return "application/json";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (path.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
