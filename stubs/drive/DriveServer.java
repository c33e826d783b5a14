// Stands in for Google Drive's server (the v3 files API), which can't be had here. It serves a
// folder on disk on 127.0.0.1: its sub-folders are Drive folders, "root" is the folder itself, and
// any other id is the base64url of a path under it. It answers the requests DriveServiceHelper
// sends (files list with q, a file's metadata) and a file's content (alt=media), each only with an
// "Authorization: Bearer ..." header. Start: see README.md.
package drive;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v3/files";
    private static final Pattern CLAUSE = Pattern.compile("'(.+)' in parents|mimeType (!?=) '(.+)'|trashed = false");
    private final File root;

    private DriveServer(File root) {
        this.root = root;
    }

    /** Serves root on a free port of 127.0.0.1; the server's address tells which. */
    public static HttpServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        DriveServer drive = new DriveServer(root);
        server.createContext(FILES, exchange -> {
            try {
                drive.handle(exchange);
            } catch (RuntimeException e) {
                error(exchange, 500, e.toString());
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]));
        System.out.println("-Ddrive.root.url=http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Bearer value passes, whereas Drive rejects a token it cannot verify.
        if (auth == null || !auth.startsWith("Bearer ")) {
            error(exchange, 401, "Request is missing a valid authentication credential.");
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String id = exchange.getRequestURI().getPath().substring(FILES.length()).replaceFirst("^/", "");
        if (id.isEmpty()) {
            // Every match comes back in one reply with no nextPageToken, whereas Drive pages
            // results by pageSize.
            list(exchange, params.getOrDefault("q", ""));
            return;
        }
        File file = file(id);
        if (file == null)
            error(exchange, 404, "File not found: " + id + ".");
        else if ("media".equals(params.get("alt")))
            send(exchange, 200, mimeType(file), Files.readAllBytes(file.toPath()));
        else
            json(exchange, 200, metadata(file));
    }

    private void list(HttpExchange exchange, String q) throws IOException {
        File parent = null;
        String mimeType = null;
        boolean equal = true;
        // Only these three clause forms joined by "and" are understood; other Drive query syntax,
        // such as "or" or "name contains", gets 400 here though Drive accepts it.
        for (String clause : q.split(" and ")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches()) {
                error(exchange, 400, "Invalid Value: " + clause);
                return;
            }
            if (m.group(1) != null && (parent = file(m.group(1))) == null) {
                error(exchange, 404, "File not found: " + m.group(1) + ".");
                return;
            }
            if (m.group(2) != null) {
                mimeType = m.group(3);
                equal = m.group(2).equals("=");
            }
        }
        List<File> found = new ArrayList<>();
        collect(parent == null ? root : parent, parent == null, found);
        List<Map<String, Object>> files = new ArrayList<>();
        for (File file : found)
            if (mimeType == null || mimeType.equals(mimeType(file)) == equal)
                files.add(metadata(file));
        json(exchange, 200, Map.of("files", files));
    }

    private static void collect(File dir, boolean deep, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            found.add(child);
            if (deep)
                collect(child, true, found);
        }
    }

    private String id(File file) {
        String path = root.toPath().relativize(file.toPath()).toString();
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) {
        try {
            File file = id.equals("root") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            return file.exists() ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return file.isDirectory() ? FOLDER : type != null ? type : "application/octet-stream";
    }

    /**
     * These fields come back whatever the fields parameter asks for, whereas Drive returns just
     * the requested fields.
     */
    private Map<String, Object> metadata(File file) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id(file));
        meta.put("name", file.getName());
        meta.put("mimeType", mimeType(file));
        if (!file.equals(root))
            meta.put("parents", List.of(id(file.getParentFile())));
        return meta;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        json(exchange, code, Map.of("error", Map.of("code", code, "message", message)));
    }

    private static void json(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
