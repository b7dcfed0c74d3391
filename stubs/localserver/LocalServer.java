/*
 * Stand-in for the app's server: a small HTTP server on this machine (loopback only) that
 * answers the requests the app makes, from the files in its store. The app reaches it through
 * the URL settings in src/main/res/values/urls.xml (http://localhost:8089).
 *
 * Start: java -cp <classes> localserver.LocalServer [port]   (default 8089; or -Dlocalserver.port)
 * From a test: LocalServer server = LocalServer.start(8089); ... server.stop();
 *
 * Store: stubs/localserver/store relative to the working directory, or -Dlocalserver.store=<dir>.
 *   tokens.properties         auth_token -> exercise list file (pro and lite tokens)
 *   exercises_pro.json,
 *   exercises_lite.json       the exercise lists
 *   sounds/<name>             sound files; sounds/withdrawn.txt lists names refused with 403
 *   workouts/<id>.json        workouts ({"interval_timer": {...}})
 *
 * Routes:
 *   POST /exercises/...       form body auth_token=<token>: 200 + the token's list, else 401
 *   GET  /sounds/<name>       200 + the file, 403 when withdrawn, 404 when missing
 *   GET  /workouts/<id>.json  200 + the workout, 404 when missing
 * Every reply carries a body (the app's HTTP client fails on replies without one).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mStore;

    private LocalServer(HttpServer server, ExecutorService executor, File store) {
        mServer = server;
        mExecutor = executor;
        mStore = store;
    }

    /** Starts a server on the loopback address at the given port, serving the store. */
    public static LocalServer start(int port) throws IOException {
        File store = new File(System.getProperty("localserver.store", "stubs/localserver/store"));
        if (!store.isDirectory()) {
            throw new IOException("No store at " + store.getAbsolutePath());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        });
        final LocalServer ls = new LocalServer(server, executor, store);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    ls.route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
        return ls;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("localserver.port", DEFAULT_PORT);
        final LocalServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("LocalServer listening on http://localhost:" + port + " (store "
                + server.mStore.getAbsolutePath() + ")");
    }

    private void route(HttpExchange ex) throws IOException {
        final String method = ex.getRequestMethod();
        final String path = ex.getRequestURI().getPath();
        if (path.startsWith("/exercises/")) {
            if (!"POST".equals(method)) {
                reply(ex, 405, "text/plain", "POST only\n");
            } else {
                exerciseList(ex);
            }
        } else if (path.startsWith("/sounds/") && "GET".equals(method)) {
            sound(ex, path.substring("/sounds/".length()));
        } else if (path.startsWith("/workouts/") && path.endsWith(".json") && "GET".equals(method)) {
            String id = path.substring("/workouts/".length(), path.length() - ".json".length());
            File file = storeFile("workouts", id + ".json");
            if (file != null && file.isFile()) {
                reply(ex, 200, "application/json", Files.readAllBytes(file.toPath()));
            } else {
                reply(ex, 404, "text/plain", "No such workout\n");
            }
        } else {
            reply(ex, 404, "text/plain", "Not found\n");
        }
    }

    private void exerciseList(HttpExchange ex) throws IOException {
        String token = null;
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "auth_token".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                token = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        Properties tokens = new Properties();
        try (InputStream in = new FileInputStream(new File(mStore, "tokens.properties"))) {
            tokens.load(in);
        }
        String listName = token == null ? null : tokens.getProperty(token);
        File list = listName == null ? null : storeFile(null, listName);
        if (list == null || !list.isFile()) {
            reply(ex, 401, "application/json", "{\"error\":\"Invalid auth token\"}\n");
            return;
        }
        reply(ex, 200, "application/json", Files.readAllBytes(list.toPath()));
    }

    private void sound(HttpExchange ex, String name) throws IOException {
        Set<String> withdrawn = new HashSet<String>();
        File withdrawnFile = new File(mStore, "sounds/withdrawn.txt");
        if (withdrawnFile.isFile()) {
            List<String> lines = Files.readAllLines(withdrawnFile.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    withdrawn.add(line);
                }
            }
        }
        File file = storeFile("sounds", name);
        if (withdrawn.contains(name)) {
            reply(ex, 403, "text/plain", "Sound withdrawn\n");
        } else if (file != null && file.isFile() && !"withdrawn.txt".equals(name)) {
            reply(ex, 200, name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav", Files.readAllBytes(file.toPath()));
        } else {
            reply(ex, 404, "text/plain", "No such sound\n");
        }
    }

    /** A file directly in the store (or one of its folders); null for names that would leave it. */
    private File storeFile(String folder, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        File dir = folder == null ? mStore : new File(mStore, folder);
        return new File(dir, name);
    }

    private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
