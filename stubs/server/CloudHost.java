// Local stand-in for the cloud file host: serves the files of a data folder by their URL-decoded
// path over HTTPS on 127.0.0.1:8443 (GET and HEAD), 404 for anything that is not a file inside it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CloudHost {
    public static final int PORT = 8443;

    private static HttpsServer server;
    private static volatile File root;

    private CloudHost() {
    }

    /** Starts the host once; later calls only point it at another folder. */
    public static synchronized void start(File folder) throws IOException {
        setRoot(folder);
        if (server == null) {
            server = Http.start(PORT, CloudHost::handle);
        }
    }

    /** Takes the host down, as when it can't be reached; start brings it back. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The folder to serve from now on; the files are read on every request. */
    public static void setRoot(File folder) {
        root = folder.getAbsoluteFile();
    }

    /** The folder served now (the default one before any start or setRoot). */
    public static File root() {
        File folder = root;
        return folder != null ? folder : defaultRoot().getAbsoluteFile();
    }

    /** The default data folder: <stubs.dir>/cloud. */
    public static File defaultRoot() {
        return new File(System.getProperty("stubs.dir", "stubs"), "cloud");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            Http.send(exchange, 405, null, new byte[0]);
            return;
        }
        // getPath() is the decoded path, so "diff%23latest.json" names the file "diff#latest.json"
        File base = root().getCanonicalFile();
        File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
            Http.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Http.send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "json":
                return Http.JSON;
            case "html":
                return "text/html; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }
}
