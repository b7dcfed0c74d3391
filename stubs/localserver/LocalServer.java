/*
 * Stand-in for the app's server: a small HTTP server on this machine (loopback only) that
 * answers the requests the app makes, from the files in its store. The app reaches it through
 * the URL settings in src/main/res/values/urls.xml (http://localhost:8089).
 *
 * Start: java -cp <classes> localserver.LocalServer [port]   (default 8089; or -Dlocalserver.port)
 * From a test: LocalServer server = LocalServer.start(8089); ... server.stop();
 *   or LocalServer.start(0, storeDir) for a server of its own on a free port (getPort()).
 *
 * Store: stubs/localserver/store relative to the working directory, or -Dlocalserver.store=<dir>.
 *   tokens.properties         auth_token -> exercise list file (pro and lite tokens)
 *   exercises_pro.json,
 *   exercises_lite.json       the exercise lists
 *   sounds/<name>             sound files; sounds/withdrawn.txt lists names refused with 403
 *   workouts/<id>.json        workouts ({"interval_timer": {...}})
 *   images/<name>             images (workout thumbnails)
 *
 * Routes:
 *   POST /exercises/...       form body auth_token=<token>: 200 + the token's list, else 401
 *   GET  /sounds/<name>       200 + the file, 403 when withdrawn, 404 when missing
 *   GET  /workouts/<id>.json  200 + the workout, 404 when missing
 *   PUT  /workouts/<id>.json  stores the body as that workout (kept in memory, over the store's
 *                             file, until the server stops): 200 + the body
 *   DELETE /workouts/<id>.json removes that workout (in memory; the store's files stay):
 *                             200 + {"deleted":"<id>"}, 404 when missing
 *   GET  /images/<name>       200 + the image, 404 when missing
 *   POST /uploads             multipart/form-data (read leniently, as the library's client sends
 *                             it): 200 + {"fields":{name:value},"files":{name:byte count}}
 * Every reply carries a body.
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
    /** Workouts PUT (bytes) or DELETEd (null) since the server started, over the store's files. */
    private final java.util.Map<String, byte[]> mWorkoutEdits =
            new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    private static final byte[] DELETED = new byte[0];

    private LocalServer(HttpServer server, ExecutorService executor, File store) {
        mServer = server;
        mExecutor = executor;
        mStore = store;
    }

    /** Starts a server on the loopback address at the given port, serving the store. */
    public static LocalServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("localserver.store", "stubs/localserver/store")));
    }

    /** Starts a server on the loopback address serving the given store; port 0 picks a free one. */
    public static LocalServer start(int port, File store) throws IOException {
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

    public int getPort() {
        return mServer.getAddress().getPort();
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
        } else if (path.startsWith("/workouts/") && path.endsWith(".json")) {
            workout(ex, method, path.substring("/workouts/".length(), path.length() - ".json".length()));
        } else if (path.startsWith("/images/") && "GET".equals(method)) {
            File file = storeFile("images", path.substring("/images/".length()));
            if (file != null && file.isFile()) {
                reply(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                reply(ex, 404, "text/plain", "No such image\n");
            }
        } else if (path.equals("/uploads") && "POST".equals(method)) {
            upload(ex);
        } else {
            reply(ex, 404, "text/plain", "Not found\n");
        }
    }

    private void workout(HttpExchange ex, String method, String id) throws IOException {
        File file = storeFile("workouts", id + ".json");
        if (file == null) {
            reply(ex, 404, "text/plain", "No such workout\n");
            return;
        }
        byte[] edit = mWorkoutEdits.get(id);
        byte[] current = edit != null ? (edit == DELETED ? null : edit)
                : (file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        if ("PUT".equals(method)) {
            byte[] body = readAll(ex.getRequestBody());
            mWorkoutEdits.put(id, body);
            reply(ex, 200, "application/json", body);
        } else if (current == null) {
            reply(ex, 404, "text/plain", "No such workout\n");
        } else if ("GET".equals(method)) {
            reply(ex, 200, "application/json", current);
        } else if ("DELETE".equals(method)) {
            mWorkoutEdits.put(id, DELETED);
            reply(ex, 200, "application/json", "{\"deleted\":\"" + id + "\"}\n");
        } else {
            reply(ex, 405, "text/plain", "GET, PUT or DELETE only\n");
        }
    }

    /** Reads the parts between boundary lines; a part with a filename counts its bytes. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            reply(ex, 400, "text/plain", "multipart/form-data with a boundary only\n");
            return;
        }
        // ISO-8859-1 keeps one char per byte, so binary parts keep their length.
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        StringBuilder fields = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (String part : body.split(java.util.regex.Pattern.quote("--" + type.substring(b + 9)), -1)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            boolean isFile = part.substring(0, headersEnd).contains("filename=");
            StringBuilder sb = isFile ? files : fields;
            sb.append(sb.length() > 0 ? "," : "").append('"').append(jsonEscape(name.group(1))).append("\":");
            if (isFile) {
                sb.append(value.length());
            } else {
                sb.append('"').append(jsonEscape(new String(value.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8))).append('"');
            }
        }
        reply(ex, 200, "application/json", "{\"fields\":{" + fields + "},\"files\":{" + files + "}}\n");
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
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
