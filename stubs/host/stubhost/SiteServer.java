// Stand-in for the site's app server (http://api.test-server.example/android/*.cm, the files it
// serves) and for the token endpoints of Kakao (https://kauth.kakao.com/oauth/token) and Google
// (https://www.googleapis.com/oauth2/v4/token). stubs/hosts points those names at this machine.
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site's server, answering from the settings in {@code /site.json} (stubs/data, on the class
 * path) and keeping state in memory. HTTP on 127.0.0.1:80; HTTPS on 127.0.0.1:443 when the system
 * property {@code stub.keystore} names a JKS (password {@code changeit}). Routed by path:
 * <ul>
 * <li>{@code /android/<endpoint>.cm}: the app's API; form or multipart fields in, JSON out.
 * A call with a {@code unit_code} other than the site's answers {@code {"result":"N","message"}},
 * as do calls missing what they need; an unknown endpoint answers 404.</li>
 * <li>{@code /oauth/token} (Kakao): refresh_token grant with client_id → access_token.</li>
 * <li>{@code /oauth2/v4/token} (Google): authorization_code grant with code and client_id →
 * access_token; each code is good once.</li>
 * <li>any other path: an uploaded file, or a placeholder PNG (a disc of the colour that
 * {@code images} in site.json gives for that path), on every host name.</li>
 * </ul>
 * For tests and the start: {@link #start()} (once per class loader; answers the running one),
 * {@link #stop()}, {@link #reset()} (reload site.json, clear all state), {@link #site()} (the live
 * settings), {@link #calls(String)}, {@link #deviceCode(String)}, {@link #deviceOfGcm(String)},
 * {@link #pushesReceived(String)}, {@link #pushesRead(String)}, {@link #pushCount(String)},
 * {@link #gcmMessage(String)}, {@link #logins()}, {@link #hashKey()}, {@link #errors()},
 * {@link #uploads()}, {@link #kakaoTokens()}, {@link #googleTokens()}. The server's threads do not
 * end on their own: call stop() (or System.exit) when done.
 */
public class SiteServer implements HttpHandler {

    public static final String API_URL = "http://api.test-server.example";

    private static SiteServer running;

    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;

    private JSONObject site;
    private final Map<String, List<Map<String, String>>> calls = new HashMap<>();
    private final Map<String, String> deviceBySerial = new HashMap<>();
    private final Map<String, String> deviceByGcm = new HashMap<>();
    private final Map<String, Set<String>> received = new HashMap<>();
    private final Map<String, Set<String>> read = new HashMap<>();
    private final Map<String, String> logins = new LinkedHashMap<>();
    private String hashKey = "";
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, String> kakaoTokens = new LinkedHashMap<>();
    private final Map<String, String> googleTokens = new LinkedHashMap<>();
    private int tmpIdx = 0;

    private record Part(String field, String name, byte[] data) {}

    public static synchronized SiteServer start() {
        if (running == null) {
            SiteServer server = new SiteServer();
            server.reset();
            try {
                server.listen();
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("site server could not start (ports 80/443 taken?)", e);
            }
            running = server;
        }
        return running;
    }

    private void listen() throws Exception {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        });
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null) {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(https);
        }
        for (HttpServer s : servers) {
            s.createContext("/", this);
            s.setExecutor(pool);
            s.start();
        }
    }

    public synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        if (pool != null) {
            pool.shutdownNow();
        }
        synchronized (SiteServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public synchronized void reset() {
        try (InputStream in = SiteServer.class.getResourceAsStream("/site.json")) {
            site = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("site.json", e);
        }
        calls.clear();
        deviceBySerial.clear();
        deviceByGcm.clear();
        received.clear();
        read.clear();
        logins.clear();
        hashKey = "";
        files.clear();
        uploads.clear();
        kakaoTokens.clear();
        googleTokens.clear();
        tmpIdx = 0;
    }

    public synchronized JSONObject site() { return site; }

    public synchronized List<Map<String, String>> calls(String endpoint) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> call : calls.getOrDefault(endpoint, List.of())) {
            list.add(new LinkedHashMap<>(call));
        }
        return list;
    }

    public synchronized String deviceCode(String serial) { return deviceBySerial.get(serial); }

    public synchronized String deviceOfGcm(String gcmId) { return deviceByGcm.get(gcmId); }

    public synchronized Set<String> pushesReceived(String deviceCode) { return new HashSet<>(received.getOrDefault(deviceCode, Set.of())); }

    public synchronized Set<String> pushesRead(String deviceCode) { return new HashSet<>(read.getOrDefault(deviceCode, Set.of())); }

    /** Pushes the site has sent that the device has not read. */
    public synchronized int pushCount(String deviceCode) {
        JSONArray pushes = site.optJSONArray("pushes");
        int count = 0;
        for (int i = 0; pushes != null && i < pushes.length(); i++) {
            if (!read.getOrDefault(deviceCode, Set.of()).contains(pushes.optJSONObject(i).optString("idx"))) {
                count++;
            }
        }
        return count;
    }

    /** The "message" extra of the GCM message that delivers the site's push idx, or null. */
    public synchronized String gcmMessage(String idx) {
        JSONObject push = push(idx);
        if (push == null) {
            return null;
        }
        try {
            return new JSONObject().put("push_idx", idx).put("title", push.optString("title")).put("body", push.optString("body"))
                    .put("img", push.optString("img")).put("url", push.optString("url")).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** device code → member code of its last set_login2. */
    public synchronized Map<String, String> logins() { return new LinkedHashMap<>(logins); }

    public synchronized String hashKey() { return hashKey; }

    /** The fields of each set_error report, in order. */
    public synchronized List<Map<String, String>> errors() { return calls("set_error"); }

    /** file name → bytes of each uploaded file. */
    public synchronized Map<String, byte[]> uploads() { return new LinkedHashMap<>(uploads); }

    /** refresh token → the access token last issued for it. */
    public synchronized Map<String, String> kakaoTokens() { return new LinkedHashMap<>(kakaoTokens); }

    /** auth code → the access token issued for it. */
    public synchronized Map<String, String> googleTokens() { return new LinkedHashMap<>(googleTokens); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            List<Part> parts = new ArrayList<>();
            form(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/") && boundary.find()) {
                multipart(body, boundary.group(1), params, parts);
            } else {
                form(new String(body, StandardCharsets.UTF_8), params);
            }

            Object[] answer;
            if (path.startsWith("/android/") && path.endsWith(".cm")) {
                answer = api(path.substring(9, path.length() - 3), params, parts);
            } else if (path.equals("/oauth/token")) {
                answer = kakao(params);
            } else if (path.equals("/oauth2/v4/token")) {
                answer = google(params);
            } else {
                byte[] file = file(path);
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                String mime = ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
                        : ext.matches("jpe?g") ? "image/jpeg" : "application/octet-stream";
                answer = file == null ? new Object[]{404, error("not_found", path)} : new Object[]{200, file, mime};
            }

            byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer.length > 2 ? (String) answer[2] : "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders((Integer) answer[0], out.length);
            ex.getResponseBody().write(out);
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized Object[] api(String endpoint, Map<String, String> p, List<Part> parts) throws JSONException {
        calls.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(p);
        JSONObject r = new JSONObject();
        if (p.containsKey("unit_code") && !site.getString("unit_code").equals(p.get("unit_code"))) {
            return fail("unknown unit_code");
        }
        String device = p.get("device_code");
        boolean knownDevice = device != null && deviceBySerial.containsValue(device);
        switch (endpoint) {
            case "init_app_info":
                if (empty(p.get("device_serial"))) {
                    return fail("device_serial missing");
                }
                device = device(p.get("device_serial"));
                for (String key : new String[]{"brand_color", "use_brand_color_in_status_bar", "unit_code", "copy_protection", "isSitelogin", "language", "tabbar_data"}) {
                    r.put(key, site.get(key));
                }
                r.put("device_code", device);
                r.put("push_cnt", pushCount(device));
                if (!hashKey.isEmpty()) {
                    r.put("native_hash_key", hashKey);
                }
                break;
            case "get_site_domain":
                r.put("site_domain", site.get("site_domain"));
                r.put("domain_list", site.get("domain_list"));
                break;
            case "get_new_version":
                r.put("new_version_code", site.get("new_version_code"));
                break;
            case "get_privacy_policy":
                for (String key : new String[]{"is_privacy_policy", "privacy_policy_name", "privacy_policy_phone", "privacy_policy_address"}) {
                    r.put(key, site.get(key));
                }
                break;
            case "get_launch_img":
                r.put("is_launch_img", site.get("is_launch_img"));
                r.put("launch_img_url", site.get("launch_img_url"));
                break;
            case "set_gcm_id_new":
                if (empty(p.get("gcm_id")) || empty(p.get("device_serial"))) {
                    return fail("gcm_id or device_serial missing");
                }
                device = device(p.get("device_serial"));
                deviceByGcm.values().remove(device);
                deviceByGcm.put(p.get("gcm_id"), device);
                r.put("result", "Y").put("device_code", device);
                break;
            case "get_push_cnt":
                String byGcm = deviceByGcm.get(p.get("gcm_id"));
                r.put("push_cnt", byGcm == null ? 0 : pushCount(byGcm));
                break;
            case "update_receive_push":
            case "check_receive_push":
                if (!knownDevice || push(p.get("alarm_idx")) == null) {
                    return fail("unknown device_code or alarm_idx");
                }
                Set<String> got = received.computeIfAbsent(device, k -> new HashSet<>());
                if (endpoint.equals("check_receive_push")) {
                    r.put("isReceive", got.contains(p.get("alarm_idx")) ? "Y" : "N");
                } else {
                    got.add(p.get("alarm_idx"));
                    r.put("result", "Y");
                }
                break;
            case "set_push_read":
                if (!knownDevice || push(p.get("push_idx")) == null) {
                    return fail("unknown device_code or push_idx");
                }
                read.computeIfAbsent(device, k -> new HashSet<>()).add(p.get("push_idx"));
                r.put("result", "Y").put("push_cnt", pushCount(device));
                break;
            case "set_login2":
                if (!knownDevice || empty(p.get("member_code"))) {
                    return fail("unknown device_code or member_code missing");
                }
                logins.put(device, p.get("member_code"));
                r.put("result", "Y").put("member_code", p.get("member_code"));
                break;
            case "set_hash_key":
                if (empty(p.get("hash_key"))) {
                    return fail("hash_key missing");
                }
                hashKey = p.get("hash_key");
                r.put("result", "Y").put("hash_code", hashKey);
                break;
            case "set_error":
                r.put("result", "Y").put("error_idx", calls.get(endpoint).size());
                break;
            case "set_profile_img_upload":
            case "post_img_upload":
                String field = endpoint.equals("post_img_upload") ? "post_images" : "files";
                Part file = parts.stream().filter(part -> part.field().equals(field)).findFirst().orElse(null);
                if (file == null || file.data().length == 0) {
                    return fail(field + " missing");
                }
                int idx = ++tmpIdx;
                files.put("/upload/" + idx + "/" + file.name(), file.data());
                uploads.put(file.name(), file.data());
                r.put("url", API_URL + "/upload/" + idx + "/" + URLEncoder.encode(file.name(), StandardCharsets.UTF_8).replace("+", "%20"));
                r.put("tmpIdx", idx);
                r.put("target", p.get("target"));
                if (p.containsKey("is_last")) {
                    r.put("is_last", p.get("is_last"));
                }
                break;
            default:
                return new Object[]{404, error("not_found", endpoint)};
        }
        return new Object[]{200, r};
    }

    private synchronized Object[] kakao(Map<String, String> p) throws JSONException {
        if (!"refresh_token".equals(p.get("grant_type"))) {
            return new Object[]{400, error("unsupported_grant_type", "grant_type must be refresh_token")};
        }
        if (empty(p.get("client_id"))) {
            return new Object[]{401, error("invalid_client", "client_id missing")};
        }
        if (empty(p.get("refresh_token"))) {
            return new Object[]{400, error("invalid_request", "refresh_token missing")};
        }
        // Any non-empty refresh_token and client_id get a new access token in this stub, while
        // Kakao answers with an error for a refresh token it did not issue.
        String token = "kakao-" + UUID.randomUUID();
        kakaoTokens.put(p.get("refresh_token"), token);
        return new Object[]{200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 21599)};
    }

    private synchronized Object[] google(Map<String, String> p) throws JSONException {
        if (!"authorization_code".equals(p.get("grant_type"))) {
            return new Object[]{400, error("unsupported_grant_type", "grant_type must be authorization_code")};
        }
        if (empty(p.get("client_id"))) {
            return new Object[]{401, error("invalid_client", "client_id missing")};
        }
        if (empty(p.get("code"))) {
            return new Object[]{400, error("invalid_request", "code missing")};
        }
        // Only reuse of a code is refused in this stub: any other non-empty code gets a token,
        // while Google issues one only for a code it granted.
        if (googleTokens.containsKey(p.get("code"))) {
            return new Object[]{400, error("invalid_grant", "code already used")};
        }
        String token = "ya29." + UUID.randomUUID();
        googleTokens.put(p.get("code"), token);
        return new Object[]{200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3599)};
    }

    private synchronized byte[] file(String path) {
        if (files.containsKey(path)) {
            return files.get(path);
        }
        JSONObject images = site.optJSONObject("images");
        String colour = images == null ? "" : images.optString(path);
        return colour.matches("#[0-9a-fA-F]{6}") ? png(Integer.parseInt(colour.substring(1), 16), 48) : null;
    }

    private JSONObject push(String idx) {
        JSONArray pushes = site.optJSONArray("pushes");
        for (int i = 0; idx != null && pushes != null && i < pushes.length(); i++) {
            if (idx.equals(pushes.optJSONObject(i).optString("idx"))) {
                return pushes.optJSONObject(i);
            }
        }
        return null;
    }

    private String device(String serial) {
        return deviceBySerial.computeIfAbsent(serial, k -> String.format("DC%05d", deviceBySerial.size() + 1));
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static Object[] fail(String message) throws JSONException {
        return new Object[]{200, new JSONObject().put("result", "N").put("message", message)};
    }

    private static JSONObject error(String error, String description) throws JSONException {
        return new JSONObject().put("error", error).put("error_description", description);
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: text fields into params, file fields into parts. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, List<Part> parts) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name"), fileName = attribute(head, "filename");
            if (fileName == null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                parts.add(new Part(name, fileName, data));
            }
            at = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A size×size RGBA PNG: a disc of the colour on a clear ground. */
    private static byte[] png(int rgb, int size) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            double c = (size - 1) / 2.0;
            for (int y = 0; y < size; y++) {
                pixels.write(0);
                for (int x = 0; x < size; x++) {
                    pixels.write(rgb >> 16 & 0xff);
                    pixels.write(rgb >> 8 & 0xff);
                    pixels.write(rgb & 0xff);
                    pixels.write((x - c) * (x - c) + (y - c) * (y - c) <= c * c ? 255 : 0);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                pixels.writeTo(z);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 6, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
