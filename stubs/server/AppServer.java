/*
 * Stand-in for the app's server (a small working replacement, not the real one). It answers every
 * path the app posts to (form fields in, JSON out) from data.tsv beside this file, keeps what the
 * app changes in memory, and serves the pictures the app downloads from files/.
 * Alone: java stubs/server/AppServer.java 8080
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {
    // data.tsv rows, by their first field:
    // user     name  email  password  phone
    // book     code  title  publisher  image  sound
    // content  book  code  audio1  audio2  image1  image2  video  url
    // purchase email  book  product_id  price  purchase_at  expire
    private final Map<String, List<String[]>> rows = new HashMap<>();
    private final File dir;
    private final HttpServer http;

    public AppServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String kind : new String[] {"user", "book", "content", "purchase"}) {
            rows.put(kind, new ArrayList<>());
        }
        for (String line : Files.readAllLines(new File(dir, "data.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (rows.containsKey(f[0])) {
                rows.get(f[0]).add(f);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private String[] find(String kind, int field, String value, int field2, String value2) {
        for (String[] row : rows.get(kind)) {
            if (row[field].equals(value) && (field2 < 0 || row[field2].equals(value2))) {
                return row;
            }
        }
        return null;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String error(boolean error) {
        return "{\"error\":" + error + "}";
    }

    private synchronized String answer(String path, Map<String, String> in, String base) {
        String email = in.getOrDefault("email", "");
        switch (path) {
        case "/saygo/user_login.php": {
            String[] u = find("user", 2, email, 3, in.getOrDefault("password", ""));
            return u == null ? error(true)
                    : "{\"error\":false,\"user\":{\"name\":" + q(u[1]) + ",\"email\":" + q(u[2]) + "}}";
        }
        case "/user_register_test.php": {
            String name = in.getOrDefault("name", ""), password = in.getOrDefault("password", "");
            if (email.isEmpty() || password.isEmpty() || name.isEmpty() || find("user", 2, email, -1, null) != null) {
                return error(true);
            }
            rows.get("user").add(new String[] {"user", name, email, password, ""});
            return error(false);
        }
        case "/saygo/find_id.php": {
            String[] u = find("user", 1, in.getOrDefault("name", ""), 4, in.getOrDefault("phone_num", ""));
            return "{\"email\":" + q(u == null ? "" : u[2]) + "}";
        }
        case "/saygo/resetpasswordtest.php": {
            String[] u = find("user", 2, email, -1, null);
            if (u != null) {
                u[3] = UUID.randomUUID().toString().substring(0, 8);
            }
            return error(u == null);
        }
        case "/saygo/user_purchaselist.php": {
            StringBuilder out = new StringBuilder("[");
            for (String[] p : rows.get("purchase")) {
                if (p[1].equals(email)) {
                    out.append(out.length() > 1 ? "," : "").append("{\"bookcode\":").append(q(p[2]))
                            .append(",\"price\":").append(q(p[4])).append(",\"product_id\":").append(q(p[3]))
                            .append(",\"purchase_at\":").append(q(p[5])).append(",\"expire\":").append(q(p[6])).append("}");
                }
            }
            return out.append("]").toString();
        }
        case "/saygo/user_expire.php": {
            String[] p = find("purchase", 1, email, 2, in.getOrDefault("bookcode", ""));
            return p == null ? error(true) : "{\"error\":false,\"error_msg\":" + q("유효기간 " + p[6]) + "}";
        }
        case "/abookcode.php": {
            String[] b = find("book", 1, in.getOrDefault("bookcode", ""), -1, null);
            return b == null ? "{\"result\":false}"
                    : "{\"result\":true,\"image_url\":" + q(url(base, b[4])) + ",\"publisher\":" + q(b[3])
                    + ",\"title\":" + q(b[2]) + ",\"sound_url\":" + q(url(base, b[5])) + "}";
        }
        case "/acontentcode.php": {
            String[] c = find("content", 1, in.getOrDefault("bookcode", ""), 2, in.getOrDefault("contentcode", ""));
            if (c == null) {
                return "{\"result\":false}";
            }
            String[] names = {"audio1", "audio2", "image1", "image2", "video", "url"};
            StringBuilder out = new StringBuilder("{\"result\":true");
            for (int i = 0; i < names.length; i++) {
                out.append(",").append(q(names[i])).append(":").append(q(url(base, c[3 + i])));
            }
            return out.append("}").toString();
        }
        default:
            return null;
        }
    }

    // a file of this server's own, under its own address
    private static String url(String base, String value) {
        return value.isEmpty() || value.startsWith("http") ? value : base + value;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> in = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                in.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return in;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = answer(path, form(body), "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
        File file = new File(dir, path);
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (answer != null) {
            out = answer.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && file.isFile()) {
            out = Files.readAllBytes(file.toPath());
            type = Files.probeContentType(file.toPath());
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(new File(args.length > 1 ? args[1] : "stubs/server"), Integer.parseInt(args[0]));
        System.out.println("app server on 127.0.0.1:" + server.port());
    }
}
