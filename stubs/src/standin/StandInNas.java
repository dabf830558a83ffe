/*
 * Stand-in for the network storage box (NAS) that the app talks to: the system login CGI
 * (/cgi-bin/authLogin.cgi) and the photo service (/photo/api/*.php, /photo/share/), spoken as the
 * app's client code speaks them. It serves one folder of photos and videos to one account.
 *
 * The library folder's top-level subfolders are the shares ("Multimedia/" is made when there is
 * none); homes/<user>/ is the private space and homes/<user>/.Qsync/ the sync space. Item ids,
 * titles, ratings, colour labels, tags, albums, trash, share links and sessions are kept in files
 * under <folder>/.nas/. Dates come from EXIF (JPEG) or the file time; thumbnails are the real
 * image scaled. Not served: video thumbnails and transcoding (the JDK cannot decode video).
 * The upload websocket (/photo/api/websocket) and stream.php take the camera's uploads in parts
 * (the login announces them with function bit 1):
 * com.sun.net.httpserver has no protocol upgrade, so a small front on the public port answers the
 * websocket itself and hands every other connection on to the HTTP server. A video's parts are
 * joined byte for byte into one file; burst frames are kept as photos in a burst album; time-lapse
 * frames become a Motion-JPEG AVI video, and stay as photos in a time-lapse album when its sources
 * are to be shown.
 * A photo whose XMP gives an equirectangular projection is listed as a 360-degree photo.
 * Faces found in a photo are read from a sidecar "<photo name>.faces" (one "name x y width height"
 * a line); each name is a face album, known by the name as its name id. The renderers the NAS
 * plays to are devices: each keeps the play list it was given and its play state, named in
 * nas.properties as renderers=<dlna|airplay|chromecast>:<name>;...
 * Shares named in nas.properties as readonly=<share>,... refuse uploads. The function bits that the
 * login announces are nas.properties' func_bits (5 when not given); func_bits=4 is a NAS that takes
 * no camera uploads, whose upload menu offers the phone's own camera app instead.
 *
 * Only the JDK. Start:  java stubs/src/standin/StandInNas.java <folder> <user> <password> [port]
 * Tests: StandInNas nas = StandInNas.start(folder, user, password, 0); nas.getPort(); nas.stop();
 * A second box on the network: StandInNas.start(folder, user, password, InetAddress.getByName("127.0.0.2"), 0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class StandInNas {
    static final String FIRMWARE = "5.1.0", APP_VERSION = "6.1.0", MODEL = "StandIn";
    static final Set<String> PHOTO = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff");
    static final Set<String> VIDEO = Set.of("mp4", "mov", "m4v", "3gp", "avi", "mkv", "wmv", "mpg", "mpeg", "ts", "webm");

    final Path root;
    final String user, password;
    final Store nas, ids, meta, albums, trash, sessions, uploads;
    final Map<Path, Item> cache = new ConcurrentHashMap<>();
    final HttpServer server;
    final ServerSocket front = new ServerSocket();
    final Set<Socket> open = ConcurrentHashMap.newKeySet();
    final ExecutorService pool = Executors.newCachedThreadPool();
    int nextId;
    long lastUpdate = System.currentTimeMillis();
    final Map<String, Renderer> renderers = new LinkedHashMap<>();
    /** The stand-ins running in this process: what StandInNsd announces on the network. */
    static final Set<StandInNas> RUNNING = ConcurrentHashMap.newKeySet();

    /** A renderer the NAS plays to: its play list ("photo|id" items) and play state. */
    static class Renderer {
        String id, name, type, state = "STOP", title = "";
        List<String> items = new ArrayList<>();
        int track = 0, volume = 50;
        long position = 0;
    }
    /** The code of the second login step, null while the account needs none; wrong answers to its question. */
    String twoStepCode;
    int wrongAnswers;

    static class Item {
        String id, rel, name, type, mime, orientation = "1", maker = "", model = "", latitude = "", longitude = "", projection = "0";
        Path file;
        long size, mtime, taken;
        int width, height;
    }

    /** A properties file under .nas/ that is written back on each change. */
    static class Store extends Properties {
        final Path file;

        Store(Path file) throws IOException {
            this.file = file;
            if (Files.exists(file)) try (Reader r = Files.newBufferedReader(file)) { load(r); }
        }

        synchronized void save() {
            try (Writer w = Files.newBufferedWriter(file)) { store(w, null); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    StandInNas(Path library, String user, String password, InetAddress address, int port) throws IOException {
        root = library.toAbsolutePath().normalize();
        this.user = user;
        this.password = password;
        Files.createDirectories(root.resolve(".nas/trash"));
        Files.createDirectories(root.resolve(".nas/thumbs"));
        nas = new Store(root.resolve(".nas/nas.properties"));
        ids = new Store(root.resolve(".nas/ids.properties"));
        meta = new Store(root.resolve(".nas/meta.properties"));
        albums = new Store(root.resolve(".nas/albums.properties"));
        trash = new Store(root.resolve(".nas/trash.properties"));
        sessions = new Store(root.resolve(".nas/sessions.properties"));
        uploads = new Store(root.resolve(".nas/uploads.properties"));
        nextId = ids.values().stream().mapToInt(v -> Integer.parseInt((String) v)).max().orElse(0) + 1;
        if (nas.getProperty("cuid") == null) {
            nas.setProperty("cuid", UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            nas.save();
        }
        if (shares().isEmpty()) Files.createDirectories(root.resolve("Multimedia"));
        Map<String, String> types = Map.of("dlna", "Nas dlna device", "airplay", "Nas Airplay device", "chromecast", "Nas chromecast device");
        for (String r : nas.getProperty("renderers", "dlna:Living room TV;airplay:Kitchen speaker").split(";")) {
            String[] kv = r.split(":", 2);
            if (kv.length < 2 || !types.containsKey(kv[0].trim())) continue;
            Renderer d = new Renderer();
            d.id = "renderer" + (renderers.size() + 1);
            d.name = kv[1].trim();
            d.type = types.get(kv[0].trim());
            renderers.put(d.id, d);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(address, port));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static StandInNas start(Path library, String user, String password, int port) throws IOException {
        return start(library, user, password, InetAddress.getLoopbackAddress(), port);
    }

    /** Starts the stand-in on the given address of this machine. */
    public static StandInNas start(Path library, String user, String password, InetAddress address, int port) throws IOException {
        StandInNas s = new StandInNas(library, user, password, address, port);
        s.server.start();
        s.pool.execute(s::accept);
        RUNNING.add(s);
        return s;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void stop() {
        RUNNING.remove(this);
        try {
            front.close();
            for (Socket c : open) c.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * From now on the account logs in with a second step: this code, or the answer to its
     * security question (the NAS's host name). Prints the code and returns it.
     */
    public String requireTwoStep() {
        twoStepCode = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
        System.out.println("Two-step code: " + twoStepCode + "; security question answer: " + hostname());
        return twoStepCode;
    }

    public static void main(String[] a) throws IOException {
        if (a.length < 3) {
            System.err.println("usage: java stubs/src/standin/StandInNas.java <folder> <user> <password> [port] [two-step]");
            System.exit(2);
        }
        StandInNas s = start(Paths.get(a[0]), a[1], a[2], a.length > 3 ? Integer.parseInt(a[3]) : 8080);
        System.out.println("Stand-in NAS on 127.0.0.1:" + s.getPort() + " serving " + s.root);
        if (a.length > 4 && a[4].equals("two-step")) s.requireTwoStep();
    }

    // ---------------------------------------------------------------- dispatch and answers

    void handle(HttpExchange x) throws IOException {
        try {
            Map<String, String> q = params(x);
            String path = x.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
            boolean json = "1".equals(q.get("json")) || name.matches("upload.php|stream.php") || "passwordless".equals(q.get("func"));
            Object reply;
            if (name.equals("upload.php")) reply = upload(x, q);
            else if (name.equals("stream.php") && x.getRequestMethod().equals("POST")) reply = stream(x, q);
            else synchronized (this) {
                if (path.startsWith("/photo/share/")) reply = share(q);
                else if (path.equals("/cgi-bin/authLogin.cgi")) reply = system(x, q);
                else if (!path.startsWith("/photo/api/")) reply = 404;
                else if (name.equals("user.php")) reply = photoLogin(q);
                else if (!sessions.getProperty(q.getOrDefault("sid", ""), "").matches("sys|photo"))
                    reply = name.matches("thumb.php|photo.php|video.php") ? (Object) 401 : answer(-1, "session expired");
                else reply = switch (name) {
                    case "utility.php" -> utility(x, q);
                    case "list.php" -> list(q);
                    case "thumb.php", "photo.php", "video.php" -> media(name, q);
                    case "album.php" -> album(q);
                    case "edit.php" -> edit(q);
                    case "trash.php" -> trash(q);
                    case "stream.php" -> Map.of("status", uploads.getProperty(q.getOrDefault("token", "") + ".status", "-6"),
                            "video_id", uploads.getProperty(q.getOrDefault("token", "") + ".video", ""));
                    default -> 404;
                };
            }
            send(x, reply, json);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, false);
        } finally {
            x.close();
        }
    }

    static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery(), type = x.getRequestHeaders().getFirst("Content-Type");
        raw = raw == null ? "" : raw;
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            raw = raw + "&" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.merge(dec(kv.substring(0, i)), dec(kv.substring(i + 1)), (a, b) -> a + "," + b);
        }
        return q;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Map<String, Object> answer(int status, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (msg != null) m.put("msg", msg);
        return m;
    }

    /** Map: XML in QDocRoot (JSON when asked); Path: file bytes; byte[]: JPEG; String: HTML; Integer: bare status. */
    void send(HttpExchange x, Object reply, boolean json) throws IOException {
        if (reply instanceof Path) {
            sendFile(x, (Path) reply);
            return;
        }
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        int code = 200;
        if (reply instanceof Integer) code = (Integer) reply;
        else if (reply instanceof byte[]) { type = "image/jpeg"; body = (byte[]) reply; }
        else if (reply instanceof String) body = ((String) reply).getBytes(StandardCharsets.UTF_8);
        else {
            StringBuilder b = new StringBuilder();
            if (json) json(b, reply);
            else {
                b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QDocRoot version=\"1.0\">");
                ((Map<?, ?>) reply).forEach((k, v) -> xml(b, k.toString(), v));
                b.append("</QDocRoot>\n");
            }
            type = json ? "application/json; charset=utf-8" : "text/xml; charset=utf-8";
            body = b.toString().getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    /** Flat tags; a list repeats its element under the list's own name. */
    static void xml(StringBuilder b, String k, Object v) {
        if (v instanceof List) {
            for (Object e : (List<?>) v) xml(b, k, e);
            return;
        }
        b.append('<').append(k).append('>');
        if (v instanceof Map) ((Map<?, ?>) v).forEach((kk, vv) -> xml(b, kk.toString(), vv));
        else b.append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        b.append("</").append(k).append('>');
    }

    static void json(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                json(b, e.getKey().toString());
                b.append(':');
                json(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Iterator<?> i = ((List<?>) v).iterator(); i.hasNext(); ) {
                json(b, i.next());
                if (i.hasNext()) b.append(',');
            }
            b.append(']');
        } else if (v instanceof Number) b.append(v);
        else {
            b.append('"');
            for (char c : String.valueOf(v).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            b.append('"');
        }
    }

    /** Sends a file, honouring a single "Range: bytes=a-b" as video players ask. */
    static void sendFile(HttpExchange x, Path f) throws IOException {
        long len = Files.size(f), from = 0, to = len - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().set("Content-Type", mime(f.getFileName().toString()));
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=") && len > 0) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
            else {
                from = Long.parseLong(r[0]);
                if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            x.sendResponseHeaders(206, to - from + 1);
        } else x.sendResponseHeaders(200, len == 0 ? -1 : len);
        try (InputStream in = Files.newInputStream(f)) {
            in.skipNBytes(from);
            OutputStream o = x.getResponseBody();
            byte[] buf = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                o.write(buf, 0, n);
                left -= n;
            }
        }
    }

    // ---------------------------------------------------------------- logins and sessions

    String newSession(String kind) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.setProperty(sid, kind);
        sessions.save();
        return sid;
    }

    boolean passwordOk(String u, String encoded, String qtoken) {
        if (!user.equals(u)) return false;
        if (!qtoken.isEmpty()) return "qtoken".equals(sessions.getProperty(qtoken));
        try {
            return password.equals(new String(Base64.getDecoder().decode(encoded.replace(' ', '+')), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    Map<String, Object> systemInfo(Map<String, Object> m) {
        m.put("hostname", hostname());
        m.put("cuid", nas.getProperty("cuid"));
        m.put("modelName", MODEL);
        m.put("displayModelName", MODEL);
        Map<String, Object> fw = new LinkedHashMap<>();
        fw.put("version", FIRMWARE);
        fw.put("build", "20240101");
        fw.put("patch", "0");
        fw.put("name", MODEL + " OS");
        fw.put("platform", System.getProperty("os.arch"));
        m.put("firmware", fw);
        m.put("function_support", "");
        return m;
    }

    static String hostname() {
        return MODEL + "NAS";
    }

    /** A password login's second step: the code, the answer, or the question; null when it passes. */
    Map<String, Object> secondStep(Map<String, String> q) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (q.containsKey("get_question")) m.put("security_question", "What is the name of this NAS?");
        else if (twoStepCode.equals(q.get("security_code"))) return null;
        else if (q.containsKey("security_answer")) {
            if (hostname().equalsIgnoreCase(q.get("security_answer").trim())) return null;
            wrongAnswers++;
        }
        m.put("authPassed", 0);
        m.put("msg", "need 2-step verification");
        m.put("secondary_method", "question");
        m.put("emergency_try_count", wrongAnswers);
        m.put("emergency_try_limit", 5);
        return systemInfo(m);
    }

    Object system(HttpExchange x, Map<String, String> q) {
        Map<String, Object> m = new LinkedHashMap<>();
        String u = q.getOrDefault("user", ""), sid = q.getOrDefault("sid", "");
        if ("passwordless".equals(q.get("func"))) {
            m.put("status", 1);
            m.put("error_code", 0);
            m.put("data", Map.of("approve_login_en", 0, "last_passwordless_type", 0, "qrcode_en", 0, "passwordless_en", 0, "password_en", 1));
            return m;
        }
        if (q.containsKey("logout")) {
            sessions.remove(sid);
            sessions.save();
            m.put("authPassed", 0);
        } else if (!u.isEmpty()) {
            boolean ok = passwordOk(u, q.getOrDefault("pwd", ""), q.getOrDefault("qtoken", ""));
            if (ok && twoStepCode != null && !q.containsKey("qtoken")) {
                Map<String, Object> step = secondStep(q);
                if (step != null) return step;
            }
            m.put("authPassed", ok ? 1 : 0);
            if (ok) {
                m.put("authSid", newSession("sys"));
                m.put("isAdmin", 1);
                m.put("username", user);
                m.put("qtoken", "1".equals(q.get("remme")) ? newSession("qtoken") : q.getOrDefault("qtoken", ""));
            }
        } else m.put("authPassed", "sys".equals(sessions.getProperty(sid)) ? 1 : 0);
        return systemInfo(m);
    }

    Object photoLogin(Map<String, String> q) {
        if ("logout".equals(q.get("a"))) {
            sessions.remove(q.getOrDefault("sid", ""));
            sessions.save();
            return answer(0, null);
        }
        boolean ok = "sys".equals(sessions.getProperty(q.getOrDefault("ssid", "")))
                || (twoStepCode == null || q.containsKey("qtoken")) && passwordOk(q.getOrDefault("u", ""), q.getOrDefault("p", ""), q.getOrDefault("qtoken", ""));
        return ok ? loginInfo(newSession("photo")) : answer(0, "authentication failed");
    }

    Map<String, Object> loginInfo(String sid) {
        List<String> sources = sources();
        String home = "homes/" + user, shares = sources.isEmpty() ? "" : sources.size() == 1 ? "/^" + sources.get(0) + "//"
                : "/^(" + String.join("|", sources) + ")/";
        boolean hasHome = Files.isDirectory(root.resolve(home));
        Map<String, Object> m = answer(1, null);
        m.put("sid", sid);
        m.put("is_admin", 1);
        m.put("usr_name", user);
        m.put("usr_id", 1000);
        m.put("builtinFirmwareVersion", FIRMWARE);
        m.put("systemModelName", MODEL);
        m.put("displayModelName", MODEL);
        m.put("cuid", nas.getProperty("cuid"));
        m.put("appVersion", APP_VERSION);
        m.put("appBuildNum", "20240101");
        m.put("func_bits", Integer.parseInt(nas.getProperty("func_bits", "5"))); // 1: takes camera uploads (upload websocket, stream.php); 4: shows 360-degree photos
        m.put("photoShares", shares);
        m.put("videoShares", shares);
        m.put("defaultUpload", shares().get(0));
        m.put("readonly", "");
        m.put("writable", shares);
        m.put("qsync", hasHome && Files.isDirectory(root.resolve(home + "/.Qsync")) ? 1 : 0);
        m.put("usr_home", hasHome ? 1 : 0);
        m.put("usr_home_path", hasHome ? home : "");
        m.put("rt_transcode", "FALSE");
        m.put("qfacerecog", hasFaces() ? 1 : 0);
        m.put("qfaceversion", 0);
        m.put("startMode", "");
        m.put("defaultNode", "#photo");
        m.put("minPhotoWidth", 0);
        m.put("minPhotoHeight", 0);
        m.put("x_rtt", 0);
        m.put("msp", 0);
        m.put("msp_license", 0);
        m.put("msp_type", "");
        m.put("video_station", 0);
        m.put("HLS_Enable", 0);
        m.put("photoExt", String.join(",", new TreeSet<>(PHOTO)));
        m.put("videoExt", String.join(",", new TreeSet<>(VIDEO)));
        return m;
    }

    // ---------------------------------------------------------------- the library

    List<String> shares() {
        try (Stream<Path> s = Files.list(root)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(n -> !n.startsWith(".") && !n.equals("homes")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The photo service's content folders: the shares in the "sources" setting, every share when it is unset. */
    List<String> sources() {
        String s = nas.getProperty("sources");
        return s == null ? shares() : Arrays.stream(s.split(",")).filter(shares()::contains).collect(Collectors.toList());
    }

    String rel(Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    /** A path inside the library named by the client, or null when it leaves the library or names .nas. */
    Path inside(String rel) {
        Path p = root.resolve(rel.replaceAll("^/+", "")).normalize();
        return p.startsWith(root) && !p.startsWith(root.resolve(".nas")) ? p : null;
    }

    static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    static String mime(String name) {
        String e = ext(name), m = URLConnection.guessContentTypeFromName(name);
        return m != null ? m : (VIDEO.contains(e) ? "video/" : "image/") + (e.equals("jpg") ? "jpeg" : e);
    }

    /** The photos and videos of the library, or of the trash, each known by a lasting id. */
    List<Item> scan(boolean inTrash) {
        List<Item> out = new ArrayList<>();
        try (Stream<Path> s = Files.walk(inTrash ? root.resolve(".nas/trash") : root)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String rel = rel(p), e = ext(rel);
                boolean hidden = Arrays.stream(rel.split("/")).anyMatch(n -> n.startsWith(".") && !n.equals(".Qsync"));
                if ((inTrash || !hidden) && (PHOTO.contains(e) || VIDEO.contains(e)) && Files.isRegularFile(p)) out.add(item(p, rel));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    Item item(Path p, String rel) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        Item it = cache.get(p);
        if (it != null && it.mtime == a.lastModifiedTime().toMillis() && it.size == a.size()) return it;
        it = new Item();
        it.file = p;
        it.rel = rel;
        it.name = p.getFileName().toString();
        it.type = PHOTO.contains(ext(it.name)) ? "photo" : "video";
        it.mime = mime(it.name);
        it.size = a.size();
        it.mtime = it.taken = a.lastModifiedTime().toMillis();
        it.id = ids.getProperty(rel);
        if (it.id == null) {
            it.id = String.valueOf(nextId++);
            ids.setProperty(rel, it.id);
            ids.save();
            meta.setProperty(it.id + ".added", String.valueOf(System.currentTimeMillis()));
            meta.save();
        }
        if (it.type.equals("photo")) readImage(it);
        cache.put(p, it);
        return it;
    }

    /** Size from the image header; date, orientation and camera from EXIF (TIFF IFD0 and the Exif IFD). */
    static void readImage(Item it) {
        try (ImageInputStream in = ImageIO.createImageInputStream(it.file.toFile())) {
            Iterator<ImageReader> r = ImageIO.getImageReaders(in);
            if (r.hasNext()) {
                ImageReader reader = r.next();
                reader.setInput(in);
                it.width = reader.getWidth(0);
                it.height = reader.getHeight(0);
                reader.dispose();
            }
            byte[] head;
            try (InputStream f = Files.newInputStream(it.file)) { head = f.readNBytes(131072); }
            // a 360-degree photo says so in its XMP (photo-sphere metadata): projection type 1
            if (indexOf(head, "equirectangular".getBytes(StandardCharsets.ISO_8859_1)) >= 0) it.projection = "1";
            int i = indexOf(head, "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1));
            if (i < 0) return;
            ByteBuffer t = ByteBuffer.wrap(head, i + 6, head.length - i - 6).slice();
            t.order(t.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            Map<Integer, String> tags = new HashMap<>();
            ifd(t, t.getInt(4), tags);
            if (tags.containsKey(0x8769)) ifd(t, Integer.parseInt(tags.get(0x8769)), tags);
            it.maker = tags.getOrDefault(0x010F, "");
            it.model = tags.getOrDefault(0x0110, "");
            it.orientation = tags.getOrDefault(0x0112, "1");
            if (tags.containsKey(0x8825)) {
                Map<Integer, String> gps = new HashMap<>();
                ifd(t, Integer.parseInt(tags.get(0x8825)), gps);
                it.latitude = degrees(gps.get(2), "S".equals(gps.get(1)));
                it.longitude = degrees(gps.get(4), "W".equals(gps.get(3)));
            }
            String date = tags.getOrDefault(0x9003, tags.get(0x0132));
            if (date != null) it.taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date).getTime();
        } catch (Exception e) {
            // not an image the JDK reads, or no usable EXIF: the file's own size and time stay
        }
    }

    static void ifd(ByteBuffer t, int off, Map<Integer, String> tags) {
        for (int k = 0, n = t.getShort(off) & 0xffff; k < n; k++) {
            int e = off + 2 + 12 * k, tag = t.getShort(e) & 0xffff, type = t.getShort(e + 2), count = t.getInt(e + 4);
            if (type == 2) {
                byte[] s = new byte[Math.max(0, count - 1)];
                t.get(count <= 4 ? e + 8 : t.getInt(e + 8), s);
                tags.put(tag, new String(s, StandardCharsets.ISO_8859_1).trim());
            } else if (type == 3) tags.put(tag, String.valueOf(t.getShort(e + 8) & 0xffff));
            else if (type == 4) tags.put(tag, String.valueOf(t.getInt(e + 8)));
            else if (type == 5) {
                StringBuilder r = new StringBuilder();
                for (int j = 0, at = t.getInt(e + 8); j < count; j++, at += 8)
                    r.append(j > 0 ? "," : "").append((t.getInt(at) & 0xffffffffL) / (double) (t.getInt(at + 4) & 0xffffffffL));
                tags.put(tag, r.toString());
            }
        }
    }

    /** Degrees, minutes and seconds ("d,m,s") as signed decimal degrees; "" when absent. */
    static String degrees(String dms, boolean negative) {
        if (dms == null) return "";
        String[] p = dms.split(",");
        double d = 0;
        for (int i = 0; i < p.length && i < 3; i++) d += Double.parseDouble(p[i]) / Math.pow(60, i);
        return String.valueOf(negative ? -d : d);
    }

    static int indexOf(byte[] a, byte[] b) {
        outer:
        for (int i = 0; i + b.length <= a.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    Map<String, Item> byId() {
        Map<String, Item> m = new HashMap<>();
        for (Item it : scan(false)) m.put(it.id, it);
        for (Item it : scan(true)) m.put(it.id, it);
        return m;
    }

    String m(Item it, String key, String def) {
        return meta.getProperty(it.id + "." + key, def);
    }

    static String base(String name) {
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    String title(Item it) {
        return m(it, "title", base(it.name));
    }

    /** The folder of an item, "Share/sub/"; a trashed item keeps the folder it came from. */
    String prefix(Item it) {
        String rel = it.rel.startsWith(".nas/") ? trash.getProperty(it.id, it.rel).split("\\|")[0] : it.rel;
        return rel.substring(0, rel.lastIndexOf('/') + 1);
    }

    static String fmt(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(t));
    }

    Map<String, Object> entry(Item it) {
        long added = Long.parseLong(m(it, "added", "0"));
        String prefix = prefix(it), taken = fmt(it.taken, "yyyy-MM-dd HH:mm:ss");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", it.id);
        m.put("uid", it.id);
        m.put("mediaType", it.type);
        m.put("fileName", it.name);
        m.put("pictureTitle", title(it));
        m.put("path", prefix + it.name);
        m.put("prefix", prefix);
        m.put("realPath", "/" + prefix + it.name);
        m.put("mime", it.mime);
        m.put("width", it.width);
        m.put("height", it.height);
        m.put("orientation", it.orientation);
        m.put("projectionType", it.projection);
        m.put("duration", 0);
        m.put("fileSize", it.size);
        m.put("dateTime", taken);
        m.put("dateCreated", taken);
        m.put("dateModified", fmt(it.mtime, "yyyy-MM-dd HH:mm:ss"));
        m.put("addToDbTime", fmt(added, "yyyy-MM-dd HH:mm:ss"));
        m.put("yearMonth", fmt(it.taken, "yyyy-MM"));
        m.put("yearMonthDay", fmt(it.taken, "yyyy-MM-dd"));
        m.put("importYearMonthDay", fmt(added, "yyyy-MM-dd"));
        m.put("rating", m(it, "rating", "0"));
        m.put("colorLevel", m(it, "color", "0"));
        m.put("comment", m(it, "comment", ""));
        m.put("keywords", m(it, "keywords", ""));
        m.put("maker", it.maker);
        m.put("model", it.model);
        m.put("latitude", it.latitude);
        m.put("longitude", it.longitude);
        m.put("protectionStatus", "");
        m.put("isScanned", 1);
        m.put("code", "");
        return m;
    }

    // ---------------------------------------------------------------- list.php

    boolean inPolicy(Item it, String h) {
        String home = "homes/" + user + "/";
        switch (h) {
            case "1": return it.rel.startsWith(home) && !it.rel.startsWith(home + ".Qsync/");
            case "2": return it.rel.startsWith(home + ".Qsync/");
            default: return !it.rel.startsWith("homes/");
        }
    }

    static boolean compare(String opValue, long actual) {
        if (opValue.isEmpty()) return true;
        long v = Long.parseLong(opValue.substring(1));
        char op = opValue.charAt(0);
        return op == '>' ? actual > v : op == '<' ? actual < v : actual == v;
    }

    /** The filters of the search page and the timeline month (m, r, fs, mt, maker, l, k, md, fw, fh, d, omniterm). */
    boolean matches(Item it, Map<String, String> q) {
        String day = fmt(it.taken, "yyyy/MM/dd"), k = q.getOrDefault("k", ""), kw = m(it, "keywords", ""), tags = ";" + kw + ";";
        String[] r = q.getOrDefault("r", "").split("-");
        String all = (it.name + " " + title(it) + " " + tags + " " + m(it, "comment", "")).toLowerCase();
        return fmt(it.taken, "yyyy-MM-dd").startsWith(q.getOrDefault("d", ""))
                && (r[0].isEmpty() || day.compareTo(r[0]) >= 0 && day.compareTo(r.length > 1 ? r[1] : r[0]) <= 0)
                && (!q.containsKey("m") || Arrays.asList(q.get("m").split("[;,]")).contains(m(it, "rating", "0")))
                && compare(q.getOrDefault("fs", ""), it.size)
                && compare(q.getOrDefault("fw", ""), it.width) && compare(q.getOrDefault("fh", ""), it.height)
                && title(it).toLowerCase().contains(q.getOrDefault("mt", "").toLowerCase())
                && (!q.containsKey("maker") || it.maker.equalsIgnoreCase(q.get("maker")))
                && (!q.containsKey("l") || m(it, "color", "0").equals(q.get("l")))
                && (k.isEmpty() || (k.equals("//tagged") ? !kw.isEmpty() : k.equals("//untagged") ? kw.isEmpty()
                        : Arrays.stream(k.split("[;,]")).anyMatch(tag -> tags.contains(";" + tag + ";"))))
                && m(it, "comment", "").toLowerCase().contains(q.getOrDefault("md", "").toLowerCase())
                && all.contains(q.getOrDefault("omniterm", "").toLowerCase());
    }

    Comparator<Item> order(Map<String, String> q) {
        Comparator<Item> c;
        switch (q.getOrDefault("s", "time")) {
            case "name": c = Comparator.comparing(i -> i.name.toLowerCase()); break;
            case "type": c = Comparator.comparing(i -> i.mime); break;
            case "dbtime": c = Comparator.comparingLong(i -> Long.parseLong(m(i, "added", "0"))); break;
            case "modify": c = Comparator.comparingLong(i -> i.mtime); break;
            case "size": c = Comparator.comparingLong(i -> i.size); break;
            case "color": c = Comparator.comparing(i -> m(i, "color", "0")); break;
            case "rating": c = Comparator.comparingInt(i -> Integer.parseInt(m(i, "rating", "0"))); break;
            default: c = Comparator.comparingLong(i -> i.taken);
        }
        c = c.thenComparing(i -> Integer.parseInt(i.id));
        return "DESC".equalsIgnoreCase(q.get("sd")) ? c.reversed() : c;
    }

    List<Item> albumItems(String albumId) {
        Map<String, Item> all = byId();
        return Arrays.stream(albums.getProperty(albumId + ".items", "").split(","))
                .map(all::get).filter(i -> i != null && !i.rel.startsWith(".nas/")).collect(Collectors.toList());
    }

    Object list(Map<String, String> q) throws IOException {
        String t = q.getOrDefault("t", "");
        if (t.matches("albums|smartAlbums|faces|burstAlbums|timelapseAlbums")) return albumList(t, q);
        if (t.equals("folder")) return folder(q);
        List<Item> items = t.equals("trash") ? scan(true) : t.startsWith("face") ? faceAlbums().getOrDefault(q.getOrDefault("a", ""), List.of())
                : q.containsKey("a") ? albumItems(q.get("a")) : scan(false);
        String kind = t.matches("photos|albumPhotos|.*-p") ? "photo" : t.matches("videos|albumVideos|.*-v") ? "video" : null;
        boolean timeline = t.matches("timeline.*|faceTimeline"), import_ = t.startsWith("timeline-import");
        Comparator<Item> byDay = Comparator.comparingLong(i -> import_ ? Long.parseLong(m(i, "added", "0")) : i.taken);
        items = items.stream().filter(i -> (kind == null || i.type.equals(kind))
                && (t.equals("trash") || q.containsKey("a") || inPolicy(i, q.getOrDefault("h", "0"))) && matches(i, q))
                .sorted(timeline ? ("ASC".equalsIgnoreCase(q.get("sd")) ? byDay : byDay.reversed())
                        : t.equals("trash") ? Comparator.<Item>comparingLong(i -> Long.parseLong(trash.getProperty(i.id, "|0").split("\\|")[1])).reversed()
                        : order(q)).collect(Collectors.toList());
        Map<String, Object> m = answer(0, null);
        if (timeline) {
            Map<String, Map<String, Integer>> months = new LinkedHashMap<>();
            for (Item i : items) {
                String day = fmt(import_ ? Long.parseLong(m(i, "added", "0")) : i.taken, "yyyy-MM-dd");
                months.computeIfAbsent(day.substring(0, 7), k -> new LinkedHashMap<>()).merge(day, 1, Integer::sum);
            }
            List<Object> data = new ArrayList<>();
            months.forEach((month, days) -> {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("displayYearMonth", month);
                e.put("displayYear", month.substring(0, 4));
                e.put("count", days.values().stream().mapToInt(Integer::intValue).sum());
                e.put("timelineDateList", days.entrySet().stream().map(d -> Map.of("displayDate", d.getKey(), "dateItemCount", d.getValue())).collect(Collectors.toList()));
                data.add(e);
            });
            m.put("count", items.size());
            m.put("data", data);
            return m;
        }
        counts(m, items, 0);
        m.put("data", page(items.stream().map(this::entry).collect(Collectors.toList()), q));
        return m;
    }

    static void counts(Map<String, Object> m, List<Item> items, int folders) {
        m.put("photoCount", (int) items.stream().filter(i -> i.type.equals("photo")).count());
        m.put("videoCount", (int) items.stream().filter(i -> i.type.equals("video")).count());
        m.put("folderCount", folders);
        m.put("count", items.size() + folders);
    }

    static List<Object> page(List<?> all, Map<String, String> q) {
        int c = Integer.parseInt(q.getOrDefault("c", "0")), p = Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")));
        if (c <= 0) return new ArrayList<>(all);
        return new ArrayList<>(all.subList(Math.min(all.size(), (p - 1) * c), Math.min(all.size(), p * c)));
    }

    /** The shares, the home and sync spaces at the top; else one folder's subfolders, then its media. */
    Object folder(Map<String, String> q) throws IOException {
        String dir = q.getOrDefault("dir", "").replaceAll("^/+", "");
        if (!dir.isEmpty() && !dir.endsWith("/")) dir += "/";
        List<String> subs = new ArrayList<>();
        if (dir.isEmpty()) {
            for (String s : shares()) subs.add(s + "/");
            for (String s : new String[]{"homes/" + user + "/", "homes/" + user + "/.Qsync/"})
                if (Files.isDirectory(root.resolve(s))) subs.add(s);
        } else {
            Path d = inside(dir);
            if (d == null || !Files.isDirectory(d)) return answer(-2, "no such folder");
            try (Stream<Path> s = Files.list(d)) {
                s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".") || n.equals(".Qsync"))
                        .sorted().forEach(n -> subs.add(rel(d.resolve(n)) + "/"));
            }
        }
        String here = dir;
        List<Item> all = scan(false);
        List<Item> media = all.stream().filter(i -> !here.isEmpty() && prefix(i).equals(here) && matches(i, q)).sorted(order(q)).collect(Collectors.toList());
        List<Object> entries = new ArrayList<>();
        for (String s : subs) {
            String name = s.substring(s.lastIndexOf('/', s.length() - 2) + 1, s.length() - 1);
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", s);
            f.put("uid", s);
            f.put("mediaType", "folder");
            f.put("fileName", name);
            f.put("pictureTitle", name);
            f.put("path", s);
            f.put("prefix", s);
            f.put("folderImage", all.stream().filter(i -> i.rel.startsWith(s)).map(i -> i.id).findFirst().orElse(""));
            entries.add(f);
        }
        media.forEach(i -> entries.add(entry(i)));
        Map<String, Object> m = answer(0, null);
        counts(m, media, subs.size());
        m.put("data", page(entries, q));
        return m;
    }

    // ---------------------------------------------------------------- albums

    Map<String, Object> albumEntry(String id) {
        List<Item> items = albumItems(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("photoAlbumId", id);
        m.put("albumTitle", albums.getProperty(id + ".name"));
        m.put("name", albums.getProperty(id + ".name"));
        m.put("nameId", "");
        m.put("albumType", albums.getProperty(id + ".type"));
        m.put("albumCover", items.isEmpty() ? "" : items.get(0).id);
        m.put("coverType", items.isEmpty() ? "" : items.get(0).type);
        m.put("photoCount", (int) items.stream().filter(i -> i.type.equals("photo")).count());
        m.put("videoCount", (int) items.stream().filter(i -> i.type.equals("video")).count());
        m.put("protectionStatus", albums.getProperty(id + ".H", "0"));
        m.put("mOwner", user);
        m.put("dateModified", fmt(Long.parseLong(albums.getProperty(id + ".modified")), "yyyy-MM-dd HH:mm:ss"));
        for (String k : new String[]{"shared", "opened", "qtsWall", "expire"}) m.put(k, albums.getProperty(id + "." + k, ""));
        return m;
    }

    Object albumList(String type, Map<String, String> q) {
        String term = q.getOrDefault("omniterm", "").toLowerCase();
        Comparator<Map<String, Object>> c = Comparator.<Map<String, Object>, String>comparing(a -> String.valueOf(a.get(q.getOrDefault("s", "name").equals("name") ? "name" : "dateModified")).toLowerCase())
                .thenComparingLong(a -> Long.parseLong(albums.getProperty(a.get("photoAlbumId") + ".modified", "0"))).thenComparingLong(a -> Long.parseLong("0" + a.get("photoAlbumId")));
        Stream<Map<String, Object>> entries = type.equals("faces") ? faceAlbums().entrySet().stream().map(e -> faceEntry(e.getKey(), e.getValue()))
                : albums.stringPropertyNames().stream().filter(k -> k.endsWith(".type") && albums.getProperty(k).equals(type)).map(k -> albumEntry(k.substring(0, k.length() - 5)));
        List<Map<String, Object>> all = entries
                .filter(a -> a.get("name").toString().toLowerCase().contains(term))
                .sorted("DESC".equalsIgnoreCase(q.get("sd")) ? c.reversed() : c).collect(Collectors.toList());
        Map<String, Object> m = answer(0, null);
        m.put("count", all.size());
        m.put("data", page(all, q));
        return m;
    }

    void touchAlbum(String id) {
        albums.setProperty(id + ".modified", String.valueOf(System.currentTimeMillis()));
        albums.save();
        lastUpdate = System.currentTimeMillis();
    }

    Object album(Map<String, String> q) {
        String a = q.getOrDefault("a", ""), id = q.getOrDefault("album", "");
        if (a.equals("create")) {
            if (q.getOrDefault("name", "").isEmpty()) return answer(-2, "no name");
            id = String.valueOf(Integer.parseInt(albums.getProperty("next", "1")));
            albums.setProperty("next", String.valueOf(Integer.parseInt(id) + 1));
            albums.setProperty(id + ".name", q.get("name"));
            albums.setProperty(id + ".type", q.getOrDefault("type", "albums"));
            albums.setProperty(id + ".items", "");
            for (String k : new String[]{"H", "shared", "opened", "qtsWall", "expire"}) albums.setProperty(id + "." + k, q.getOrDefault(k, k.equals("expire") ? "" : "0"));
            touchAlbum(id);
            Map<String, Object> m = answer(0, null);
            m.put("data", albumEntry(id));
            return m;
        }
        if (albums.getProperty(id + ".name") == null) return answer(-2, "no such album");
        Set<String> items = new LinkedHashSet<>(Arrays.asList(albums.getProperty(id + ".items").split(",")));
        items.remove("");
        List<String> f = Arrays.asList(q.getOrDefault("f", "").split("[,;]"));
        switch (a) {
            case "addItems": items.addAll(byId().keySet().stream().filter(f::contains).sorted(Comparator.comparingInt(f::indexOf)).collect(Collectors.toList())); break;
            case "removeItems": items.removeAll(f); break;
            case "delete":
                String gone = id + ".";
                albums.keySet().removeIf(k -> k.toString().startsWith(gone));
                albums.save();
                lastUpdate = System.currentTimeMillis();
                return answer(0, null);
            default: return answer(-2, "unknown action");
        }
        albums.setProperty(id + ".items", String.join(",", items));
        touchAlbum(id);
        Map<String, Object> m = answer(0, null);
        m.put("data", albumEntry(id));
        return m;
    }

    // ---------------------------------------------------------------- edit.php, trash.php

    Object edit(Map<String, String> q) throws IOException {
        Item it = byId().get(q.getOrDefault("f", ""));
        String a = q.getOrDefault("a", ""), v = q.getOrDefault("v", "");
        if (it == null) return answer(-2, "no such item");
        if (a.equals("rotate")) {
            BufferedImage src = ImageIO.read(it.file.toFile());
            int deg = Integer.parseInt(v), w = src == null ? 0 : src.getWidth(), h = src == null ? 0 : src.getHeight();
            if (src == null || deg % 90 != 0) return answer(-2, "cannot rotate");
            boolean swap = deg % 180 != 0;
            BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h, src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.translate(dst.getWidth() / 2.0, dst.getHeight() / 2.0);
            g.rotate(Math.toRadians(deg));
            g.drawImage(src, AffineTransform.getTranslateInstance(-w / 2.0, -h / 2.0), null);
            g.dispose();
            String e = ext(it.name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(dst, e.equals("jpg") ? "jpeg" : e, out)) return answer(-2, "cannot write " + e);
            Files.write(it.file, out.toByteArray());
        } else {
            String key = Map.of("title", "title", "rating", "rating", "description", "comment", "tag", "keywords", "color", "color").get(a);
            if (key == null) return answer(-2, "unknown action");
            String old = m(it, "keywords", "");
            meta.setProperty(it.id + "." + key, a.equals("tag") && "1".equals(q.get("add")) && !old.isEmpty() ? old + ";" + v : v);
            meta.save();
        }
        lastUpdate = System.currentTimeMillis();
        return answer(0, null);
    }

    /** Moves a file, keeping its id; a name already taken gets " (n)" before its extension. */
    Path move(Item it, Path dir) throws IOException {
        Files.createDirectories(dir);
        Path to = unique(dir, it.name);
        Files.move(it.file, to);
        ids.remove(it.rel);
        ids.setProperty(rel(to), it.id);
        ids.save();
        return to;
    }

    static Path unique(Path dir, String name) {
        Path p = dir.resolve(name);
        int dot = name.lastIndexOf('.');
        for (int n = 1; Files.exists(p); n++)
            p = dir.resolve(dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        return p;
    }

    Object trash(Map<String, String> q) throws IOException {
        String a = q.getOrDefault("a", "");
        Map<String, Item> all = byId();
        List<Item> items = a.equals("cleanAll")
                ? scan(true).stream().filter(i -> !q.containsKey("t") || i.type.equals(q.get("t"))).collect(Collectors.toList())
                : Arrays.stream(q.getOrDefault("f", "").split("[,;]")).map(all::get).filter(i -> i != null).collect(Collectors.toList());
        if (items.isEmpty() && !a.equals("cleanAll")) return answer(-2, "no such item");
        for (Item it : items) {
            boolean trashed = it.rel.startsWith(".nas/");
            switch (a) {
                case "trash":
                    if (!trashed) {
                        trash.setProperty(it.id, it.rel + "|" + System.currentTimeMillis());
                        move(it, root.resolve(".nas/trash/" + it.id));
                    }
                    break;
                case "recover":
                    if (trashed) {
                        move(it, inside(trash.getProperty(it.id).split("\\|")[0]).getParent());
                        Files.delete(it.file.getParent());
                        trash.remove(it.id);
                    }
                    break;
                case "cleanFile": case "cleanAll":
                    Files.delete(it.file);
                    if (trashed) Files.delete(it.file.getParent());
                    ids.remove(it.rel);
                    trash.remove(it.id);
                    meta.keySet().removeIf(k -> k.toString().startsWith(it.id + "."));
                    meta.save();
                    ids.save();
                    break;
                default: return answer(-2, "unknown action");
            }
        }
        trash.save();
        lastUpdate = System.currentTimeMillis();
        return answer(0, null);
    }

    // ---------------------------------------------------------------- utility.php

    Object utility(HttpExchange x, Map<String, String> q) throws IOException {
        Map<String, Object> m = answer(0, null);
        switch (q.getOrDefault("a", "")) {
            case "lastUpdate": m.put("lastUpdate", lastUpdate / 1000); break;
            case "getAccessList":
                m.put("LANIP", x.getLocalAddress().getAddress().getHostAddress());
                m.put("LANIP_LIST", x.getLocalAddress().getAddress().getHostAddress());
                m.put("INNERPORT", getPort());
                for (String k : new String[]{"INNERPORT_SSL", "MyCloudNAS", "CloudLink", "EXTIP", "EXTPORT", "EXTPORT_SSL", "DDNS"}) m.put(k, "");
                break;
            case "stationInfo": return loginInfo(q.get("sid"));
            case "folderSetting": {
                List<String> dirs = new ArrayList<>();
                for (String s : shares()) dirs.add(s + "/");
                for (String s : new String[]{"homes/", "homes/" + user + "/", "homes/" + user + "/.Qsync/"})
                    if (Files.isDirectory(root.resolve(s))) dirs.add(s);
                m.put("data", dirs);
                break;
            }
            case "tagList":
                m.put("data", meta.stringPropertyNames().stream().filter(k -> k.endsWith(".keywords"))
                        .flatMap(k -> Arrays.stream(meta.getProperty(k).split(";"))).filter(s -> !s.isEmpty()).distinct().sorted().collect(Collectors.toList()));
                break;
            case "cameraBrand":
                m.put("data", scan(false).stream().map(i -> i.maker).filter(s -> !s.isEmpty()).distinct().sorted().collect(Collectors.toList()));
                break;
            case "itemInfo": {
                Item it = byId().get(q.getOrDefault("f", ""));
                if (it == null) return answer(-2, "no such item");
                m.put("info", Map.of("id", it.id, "Orientation", it.orientation, "DateModified", fmt(it.mtime, "yyyy-MM-dd HH:mm:ss"), "ScannedFlag", 1));
                break;
            }
            case "wsToken": m.put("status", 1); m.put("token", newSession("ws")); break;
            case "transcode": m.put("transcode", -3); break;
            case "faces": {
                Item it = byId().get(q.getOrDefault("f", ""));
                if (it == null) return answer(-2, "no such item");
                m.put("data", faces(it));
                break;
            }
            case "getShareFolderList":
                m.put("DataList", shares().stream().map(s -> Map.of("cPictureTitle", s, "prefix", s + "/")).collect(Collectors.toList()));
                break;
            case "setSource": {
                String share = q.getOrDefault("path", "").replaceAll("^/+|/+$", "");
                if (!shares().contains(share)) return answer(-2, "no such share");
                Set<String> sources = new LinkedHashSet<>(sources());
                sources.add(share);
                nas.setProperty("sources", String.join(",", sources));
                nas.save();
                break;
            }
            case "getVolumeList":
                m.put("volume_info", List.of(Map.of("volumeLabel", "DataVol1", "volumeValue", 1, "is_default_volume", 1,
                        "FolderCounter", shares().size(), "freeSize", root.toFile().getUsableSpace())));
                m.put("pool_info", List.of());
                break;
            case "addShareFolder": {
                String name = q.getOrDefault("name", "");
                if (!"1".equals(q.get("secure")) || !"1".equals(q.get("vol"))) return answer(-2, "no such volume");
                if (!name.matches("[^./][^/]*") || name.equals("homes") || Files.exists(root.resolve(name))) return answer(-2, "bad or taken name");
                Files.createDirectory(root.resolve(name));
                break;
            }
            default:
                if (q.getOrDefault("a", "").startsWith("dmc")) return renderer(q);
                return answer(-2, "unknown action");
        }
        return m;
    }

    // ---------------------------------------------------------------- faces

    boolean hasFaces() {
        try (Stream<Path> s = Files.walk(root)) {
            return s.anyMatch(p -> p.toString().endsWith(".faces") && !rel(p).startsWith(".nas/"));
        } catch (IOException e) {
            return false;
        }
    }

    /** Each name that the sidecars give, with the photos and videos whose sidecar names it. */
    Map<String, List<Item>> faceAlbums() {
        Map<String, List<Item>> m = new HashMap<>();
        for (Item it : scan(false))
            for (Map<String, Object> face : faces(it)) {
                List<Item> items = m.computeIfAbsent((String) face.get("name"), k -> new ArrayList<>());
                if (!items.contains(it)) items.add(it);
            }
        return m;
    }

    /** A face album: no album id, its name as its name id; modified when its newest item was. */
    Map<String, Object> faceEntry(String name, List<Item> items) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("photoAlbumId", "");
        m.put("albumTitle", name);
        m.put("name", name);
        m.put("nameId", name);
        m.put("albumType", "faces");
        m.put("albumCover", items.get(0).id);
        m.put("coverType", items.get(0).type);
        m.put("photoCount", (int) items.stream().filter(i -> i.type.equals("photo")).count());
        m.put("videoCount", (int) items.stream().filter(i -> i.type.equals("video")).count());
        m.put("protectionStatus", "0");
        m.put("mOwner", user);
        m.put("dateModified", fmt(items.stream().mapToLong(i -> i.mtime).max().getAsLong(), "yyyy-MM-dd HH:mm:ss"));
        return m;
    }

    /** The faces of a photo from its sidecar, one "name x y width height" a line. */
    List<Map<String, Object>> faces(Item it) {
        List<Map<String, Object>> out = new ArrayList<>();
        Path f = it.file.resolveSibling(it.name + ".faces");
        try {
            if (Files.exists(f)) for (String line : Files.readAllLines(f)) {
                String[] v = line.trim().split("\\s+");
                if (v.length < 5) continue;
                Map<String, Object> face = new LinkedHashMap<>();
                face.put("name", String.join(" ", Arrays.copyOfRange(v, 0, v.length - 4)));
                face.put("x", v[v.length - 4]);
                face.put("y", v[v.length - 3]);
                face.put("width", v[v.length - 2]);
                face.put("height", v[v.length - 1]);
                out.add(face);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    // ---------------------------------------------------------------- renderers (utility.php a=dmc...)

    /** dmcList, dmcStatus, dmcPlayList, dmcSetPlayList and the controls, each on renderer id. */
    Object renderer(Map<String, String> q) {
        String a = q.get("a"), id = q.getOrDefault("id", "");
        Map<String, Object> m = answer(0, null);
        if (a.equals("dmcList")) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Renderer d : renderers.values())
                data.add(new LinkedHashMap<>(Map.of("deviceId", d.id, "deviceName", d.name, "deviceType", d.type,
                        "active", String.valueOf(!d.items.isEmpty() && !d.state.equals("STOP")))));
            m.put("data", data);
            return m;
        }
        // the play list is also asked for by its title
        Renderer d = renderers.values().stream().filter(r -> r.id.equals(id) || !r.title.isEmpty() && r.title.equals(id)).findFirst().orElse(null);
        if (d == null) return answer(-2, "no such renderer");
        int n = d.items.size(), v = (int) Double.parseDouble(q.getOrDefault("v", "0"));
        switch (a) {
            case "dmcStatus": return status(d);
            case "dmcPlayList": {
                Map<String, Item> all = byId();
                int start = Integer.parseInt(q.getOrDefault("start", "0")), c = Integer.parseInt(q.getOrDefault("c", "0"));
                List<Map<String, Object>> data = new ArrayList<>();
                for (int i = start; i < n && (c <= 0 || i < start + c); i++) {
                    Item it = all.get(d.items.get(i).substring(d.items.get(i).indexOf('|') + 1));
                    if (it != null) data.add(entry(it));
                }
                m.put("data", data);
                return m;
            }
            case "dmcSetPlayList":
                d.items = Arrays.stream(q.getOrDefault("f", "").split("[,;]")).filter(s -> s.contains("|")).collect(Collectors.toList());
                d.track = Math.min(Integer.parseInt(q.getOrDefault("index", "0")) + 1, d.items.size());
                d.state = d.items.isEmpty() ? "STOP" : "PLAY";
                d.position = 0;
                d.title = d.name + " play list";
                return status(d);
            // The play state is only a label here: while it is "PLAY" neither the position nor the
            // track moves on with time, so currTime changes only through dmcSeek, dmcStop and the
            // track controls, unlike a real renderer, whose play time advances as it plays.
            case "dmcPlay": if (n > 0) d.state = "PLAY"; break;
            case "dmcPause": if (d.state.equals("PLAY")) d.state = "PAUSE"; break;
            case "dmcStop": d.state = "STOP"; d.position = 0; break;
            case "dmcNext": if (n > 0) { d.track = d.track % n + 1; d.position = 0; } break;
            case "dmcPrevious": if (n > 0) { d.track = (d.track + n - 2) % n + 1; d.position = 0; } break;
            case "dmcJump": if (v >= 0 && v < n) { d.track = v + 1; d.position = 0; } break;
            case "dmcSeek": d.position = Math.max(0, v); break;
            case "dmcVolume": d.volume = Math.max(0, Math.min(100, v)); break;
            case "dmcRemovePlayList": d.items = new ArrayList<>(); d.track = 0; d.state = "STOP"; d.title = ""; break;
            // Play mode and slide show interval are accepted and ignored, so a later dmcStatus
            // shows no trace of them.
            case "dmcPlayMode": case "dmcSlideShowInterval": break;
            default: return answer(-2, "unknown action");
        }
        return m;
    }

    Map<String, Object> status(Renderer d) {
        Map<String, Object> m = answer(0, null);
        m.put("appType", d.items.isEmpty() ? "" : "PhotoStation");
        m.put("playerState", d.state);
        m.put("currTime", d.position / 3600 + ":" + d.position / 60 % 60 + ":" + d.position % 60);
        m.put("totalTime", "0:0:0");
        m.put("currTrack", d.track);
        m.put("totalTracks", d.items.size());
        m.put("deviceName", d.name);
        m.put("playlistTitle", d.title);
        m.put("volume", d.volume);
        return m;
    }

    // ---------------------------------------------------------------- thumb.php, photo.php, video.php

    Object media(String name, Map<String, String> q) throws IOException {
        Item it = byId().get(q.getOrDefault("f", ""));
        String a = q.getOrDefault("a", ""), vt = q.getOrDefault("vt", "");
        if (it == null) return 404;
        if (name.equals("video.php") && vt.matches("keep_HLS_alive|INTERRUPT_HLS")) return answer(0, null);
        if (name.equals("video.php") && a.equals("caption")) {
            Path srt = it.file.resolveSibling(base(it.name) + ".srt");
            return Files.exists(srt) ? srt : 404;
        }
        if (!name.equals("thumb.php") || "download".equals(q.get("m"))) return it.file;
        if (!it.type.equals("photo")) return 404;
        int max = "1".equals(q.get("s")) ? 1280 : "2".equals(q.get("s")) ? 320 : 640;
        Path cached = root.resolve(".nas/thumbs/" + it.id + "_" + max + ".jpg");
        if (Files.exists(cached) && Files.getLastModifiedTime(cached).toMillis() >= it.mtime) return Files.readAllBytes(cached);
        BufferedImage src = ImageIO.read(it.file.toFile());
        if (src == null) return 404;
        double k = Math.min(1.0, max / (double) Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpeg", out);
        Files.write(cached, out.toByteArray());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- upload.php

    /** One multipart part ("files[]") is stored in the folder d (else the default upload folder). */
    Object upload(HttpExchange x, Map<String, String> q) throws IOException {
        Path dir;
        synchronized (this) {
            String d = q.getOrDefault("d", "");
            dir = sessions.getProperty(q.getOrDefault("sid", ""), "").matches("sys|photo") ? inside(d.isEmpty() ? shares().get(0) : d) : null;
            // The shares named in nas.properties as readonly=<share>,... take no uploads.
            if (dir != null && Arrays.asList(nas.getProperty("readonly", "").split(",")).contains(root.relativize(dir).getName(0).toString()))
                return Map.of("files", List.of(answer(-1, "no permission")));
        }
        Path to = dir == null ? null : receive(x, dir, q);
        if (to == null) return Map.of("files", List.of(answer(-1, "refused")));
        synchronized (this) {
            Item it = item(to, rel(to));
            if (q.containsKey("album") && albums.getProperty(q.get("album") + ".name") != null) addToAlbum(q.get("album"), it.id);
            lastUpdate = System.currentTimeMillis();
            Map<String, Object> file = answer(0, null);
            file.put("id", it.id);
            file.put("name", to.getFileName().toString());
            return Map.of("files", List.of(file));
        }
    }

    void addToAlbum(String album, String id) {
        String items = albums.getProperty(album + ".items");
        albums.setProperty(album + ".items", items.isEmpty() ? id : items + "," + id);
        touchAlbum(album);
    }

    /** Stores the request's one multipart part ("files[]") in dir under a free name; null when there is none. */
    Path receive(HttpExchange x, Path dir, Map<String, String> q) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        Files.createDirectories(dir);
        InputStream in = new BufferedInputStream(x.getRequestBody());
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), line, fileName = null;
        while ((line = readLine(in)) != null && !line.startsWith("--" + boundary)) ;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf("filename=\"");
            if (i >= 0) fileName = Paths.get(line.substring(i + 10, line.indexOf('"', i + 10))).getFileName().toString();
        }
        if (fileName == null || fileName.isEmpty()) return null;
        Path tmp = dir.resolve("." + UUID.randomUUID() + ".part");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp))) {
            int c, j = 0;
            while ((c = in.read()) >= 0 && j < delim.length) {
                if (c == delim[j]) j++;
                else {
                    out.write(delim, 0, j);
                    j = c == delim[0] ? 1 : 0;
                    if (j == 0) out.write(c);
                }
            }
            if (j < delim.length) out.write(delim, 0, j);
        }
        synchronized (this) {
            Path to = unique(dir, fileName);
            Files.move(tmp, to);
            String mtime = q.getOrDefault("mtime", "");
            if (mtime.startsWith("@")) Files.setLastModifiedTime(to, FileTime.fromMillis(Long.parseLong(mtime.substring(1)) * 1000));
            return to;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- camera uploads: websocket and stream.php

    /** Takes connections on the public port until stop. */
    void accept() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                open.add(c);
                pool.execute(() -> serve(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: a websocket upgrade is answered here, anything else is relayed to the HTTP server. */
    void serve(Socket c) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            in.mark(16384);
            String line, key = null;
            boolean ws = (line = readLine(in)) != null && line.startsWith("GET /photo/api/websocket");
            while ((line = readLine(in)) != null && !line.isEmpty())
                if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            if (ws && key != null) {
                websocket(c, in, key);
                return;
            }
            in.reset();
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                pool.execute(() -> {
                    try {
                        in.transferTo(back.getOutputStream());
                        back.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                back.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (Exception ignored) {
        } finally {
            open.remove(c);
        }
    }

    void websocket(Socket c, InputStream in, String key) throws Exception {
        OutputStream out = c.getOutputStream();
        String accept = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        java.io.DataInputStream d = new java.io.DataInputStream(in);
        int b0;
        while ((b0 = d.read()) >= 0) {
            int b1 = d.readUnsignedByte();
            long len = b1 & 127;
            if (len == 126) len = d.readUnsignedShort();
            else if (len == 127) len = d.readLong();
            byte[] mask = new byte[4], data = new byte[(int) len];
            if ((b1 & 128) != 0) d.readFully(mask);
            d.readFully(data);
            for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
            int op = b0 & 15;
            if (op == 8) {
                frame(out, 8, data);
                return;
            }
            if (op == 9) frame(out, 10, data);
            if (op != 1) continue;
            Map<String, Object> reply = wsMessage(new String(data, StandardCharsets.UTF_8));
            if (reply != null) {
                StringBuilder b = new StringBuilder();
                json(b, reply);
                frame(out, 1, b.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void frame(OutputStream out, int op, byte[] data) throws IOException {
        out.write(0x80 | op);
        if (data.length < 126) out.write(data.length);
        else out.write(new byte[]{126, (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
        out.flush();
    }

    /**
     * A websocket message of a camera upload: new_upload opens one and answers its token, stream.php
     * then takes its parts, get_status tells its state, end_upload finishes it from the parts that
     * arrived; pause needs no answer.
     */
    synchronized Map<String, Object> wsMessage(String message) throws IOException {
        Map<String, String> q = new HashMap<>();
        java.util.regex.Matcher f = java.util.regex.Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(message);
        while (f.find()) q.put(f.group(1), f.group(2) != null ? f.group(2).replaceAll("\\\\(.)", "$1") : f.group(3));
        String action = q.getOrDefault("action", ""), token = q.getOrDefault("uploadToken", "");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("action", action.equals("get_status") ? "upload_status" : action.equals("new_upload") ? "new_token" : action);
        Path dir = inside(q.getOrDefault("location", ""));
        if (!"ws".equals(sessions.getProperty(q.getOrDefault("token", ""))) || action.equals("new_upload") && dir == null) {
            m.put("status", "-1");
            return m;
        }
        switch (action) {
            case "new_upload" -> {
                token = newSession("upload");
                for (String k : new String[]{"type", "location", "filename", "album", "showSources"}) uploads.setProperty(token + "." + k, q.getOrDefault(k, ""));
                uploads.setProperty(token + ".status", "uploading");
                uploads.setProperty(token + ".parts", "");
                uploads.save();
            }
            case "end_upload" -> {
                if ("uploading".equals(uploads.getProperty(token + ".status"))) finish(token);
                m.put("video_id", uploads.getProperty(token + ".video", ""));
            }
            case "pause" -> {
                return null;
            }
        }
        m.put("token", token);
        m.put("status", uploads.getProperty(token + ".status", "-6"));
        return m;
    }

    /** stream.php: one part of an open camera upload; a video's parts wait under .nas/parts/ to be joined. */
    Object stream(HttpExchange x, Map<String, String> q) throws IOException {
        String token = q.getOrDefault("token", "");
        Path dir;
        synchronized (this) {
            if (!sessions.getProperty(q.getOrDefault("sid", ""), "").matches("sys|photo")) return Map.of("files", List.of(answer(-1, "session expired")));
            if (!"uploading".equals(uploads.getProperty(token + ".status"))) return Map.of("files", List.of(answer(-6, "no such upload")));
            dir = uploads.getProperty(token + ".type").equals("video") ? root.resolve(".nas/parts/" + token) : inside(uploads.getProperty(token + ".location"));
        }
        Path to = receive(x, dir, q);
        if (to == null) return Map.of("files", List.of(answer(-1, "no file")));
        synchronized (this) {
            String parts = uploads.getProperty(token + ".parts");
            uploads.setProperty(token + ".parts", (parts.isEmpty() ? "" : parts + "\n") + rel(to));
            uploads.save();
            return Map.of("files", List.of(answer(0, null)));
        }
    }

    /** Ends an upload: a video's parts are joined into one file, time-lapse frames made a video, frames gathered in an album. */
    void finish(String token) throws IOException {
        String type = uploads.getProperty(token + ".type"), name = uploads.getProperty(token + ".filename"), album = uploads.getProperty(token + ".album");
        List<Item> items = new ArrayList<>();
        String[] parts = uploads.getProperty(token + ".parts").isEmpty() ? new String[0] : uploads.getProperty(token + ".parts").split("\n");
        if (type.equals("video") && parts.length > 0) {
            Path dir = inside(uploads.getProperty(token + ".location"));
            Files.createDirectories(dir);
            Path to = unique(dir, VIDEO.contains(ext(name)) ? name : name + ".mp4");
            try (OutputStream out = Files.newOutputStream(to)) {
                for (String p : parts) Files.copy(root.resolve(p), out);
            }
            for (String p : parts) Files.delete(root.resolve(p));
            items.add(item(to, rel(to)));
            uploads.setProperty(token + ".video", items.get(0).id);
        } else {
            for (String p : parts) items.add(item(root.resolve(p), p));
            if (type.equals("timelapse") && !items.isEmpty()) {
                Path to = unique(inside(uploads.getProperty(token + ".location")), base(name) + ".avi");
                Files.write(to, motionJpeg(items));
                uploads.setProperty(token + ".video", item(to, rel(to)).id);
                if ("0".equals(uploads.getProperty(token + ".showSources"))) {
                    for (Item i : items) Files.delete(i.file);
                    items.clear();
                }
            }
            if (!items.isEmpty()) {
                String id = String.valueOf(Integer.parseInt(albums.getProperty("next", "1")));
                albums.setProperty("next", String.valueOf(Integer.parseInt(id) + 1));
                albums.setProperty(id + ".name", base(name));
                albums.setProperty(id + ".type", type.equals("burst") ? "burstAlbums" : "timelapseAlbums");
                albums.setProperty(id + ".items", items.stream().map(i -> i.id).collect(Collectors.joining(",")));
                for (String k : new String[]{"H", "shared", "opened", "qtsWall", "expire"}) albums.setProperty(id + "." + k, k.equals("expire") ? "" : "0");
                touchAlbum(id);
            }
        }
        if (albums.getProperty(album + ".name") != null) for (Item i : items) addToAlbum(album, i.id);
        uploads.setProperty(token + ".status", "complete");
        uploads.save();
        lastUpdate = System.currentTimeMillis();
    }

    /** The frames, in order, as a Motion-JPEG AVI at 10 frames a second. */
    static byte[] motionJpeg(List<Item> frames) throws IOException {
        BufferedImage first = ImageIO.read(frames.get(0).file.toFile());
        int w = first.getWidth(), h = first.getHeight(), n = frames.size();
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteBuffer idx = ByteBuffer.allocate(16 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (Item f : frames) {
            byte[] jpeg = Files.readAllBytes(f.file);
            idx.put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(0x10).putInt(movi.size() + 4).putInt(jpeg.length);
            movi.write(le("00dc", jpeg.length));
            movi.write(jpeg);
            if (jpeg.length % 2 == 1) movi.write(0);
        }
        ByteBuffer avih = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN).putInt(100000).putInt(0).putInt(0).putInt(0x10)
                .putInt(n).putInt(0).putInt(1).putInt(0).putInt(w).putInt(h);
        ByteBuffer strh = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN).put("vidsMJPG".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putInt(0).putInt(0).putInt(1).putInt(10).putInt(0).putInt(n).putInt(0).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        ByteBuffer strf = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(40).putInt(w).putInt(h).putShort((short) 1)
                .putShort((short) 24).put("MJPG".getBytes(StandardCharsets.US_ASCII)).putInt(w * h * 3);
        byte[] strl = chunks("LIST", "strl", chunk("strh", strh.array()), chunk("strf", strf.array()));
        byte[] hdrl = chunks("LIST", "hdrl", chunk("avih", avih.array()), strl);
        return chunks("RIFF", "AVI ", hdrl, chunks("LIST", "movi", movi.toByteArray()), chunk("idx1", idx.array()));
    }

    static byte[] le(String fourcc, int size) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(fourcc.getBytes(StandardCharsets.US_ASCII)).putInt(size).array();
    }

    static byte[] chunk(String fourcc, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(le(fourcc, data.length));
        b.write(data);
        return b.toByteArray();
    }

    static byte[] chunks(String fourcc, String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) b.write(p);
        return chunk(fourcc, b.toByteArray());
    }

    // ---------------------------------------------------------------- share links

    /** /photo/share/?sid=<album>: a page of a shared album's items, each served by &f=<id> (&s=2 a thumbnail). */
    Object share(Map<String, String> q) throws Exception {
        String id = q.getOrDefault("sid", ""), expire = albums.getProperty(id + ".expire", "");
        if (!"1".equals(albums.getProperty(id + ".opened")) || !expire.isEmpty() && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expire).before(new Date())) return 404;
        List<Item> items = albumItems(id);
        if (q.containsKey("f")) {
            Item it = items.stream().filter(i -> i.id.equals(q.get("f"))).findFirst().orElse(null);
            return it == null ? 404 : q.containsKey("s") ? media("thumb.php", q) : it.file;
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        b.append(albums.getProperty(id + ".name").replace("<", "&lt;")).append("</title></head><body><h1>")
                .append(albums.getProperty(id + ".name").replace("<", "&lt;")).append("</h1>\n");
        for (Item it : items)
            b.append("<a href=\"?sid=").append(id).append("&amp;f=").append(it.id).append("\">")
                    .append(it.type.equals("photo") ? "<img src=\"?sid=" + id + "&amp;f=" + it.id + "&amp;s=2\" alt=\"\">" : it.name.replace("<", "&lt;"))
                    .append("</a>\n");
        return b.append("</body></html>\n").toString();
    }
}
