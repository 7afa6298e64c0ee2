// Stand-in for the Go engine behind the gomobile binding zenvilio.Engine (native methods): under
// Robolectric each @Implementation answers the Engine method of the same signature, one shadow per
// Engine. Settings live in its data dir, the controller is the in-process Controller stand-in, and
// updates come from the folder named by the system property ralvalor.update.dir (catalog.json
// {"version","sha256","force","file"} beside the APK).
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zenvilio.Engine;
import zenvilio.SocketProtector;
import zenvilio.Zenvilio;

/**
 * Holds one engine's settings, session and update state behind its own monitor and answers each
 * Engine call from them. setConfig, setRemark, auth and the feedback calls throw until init has
 * set the data dir and loaded, or first created, the node's serial and key. attachTun throws until
 * auth has registered the node with the in-process Controller. Peer and server views are built
 * from the Controller's copies of the space's nodes. Pings reach the other shadows' keepalive
 * through Controller.relay, and the bytes are counted in a traffic map with its own lock. Updates
 * copy the catalog's APK file and check its SHA-256, either on the caller's thread or on a
 * background one.
 */
@Implements(Engine.class)
public class ShadowEngine {
    static final int LISTEN_PORT = 41641;
    static final String OFFICIAL_HOST = "sdwan-portal.example", JOIN_PREFIX = "ralvalor://join?";
    static final String UPDATE_DIR_PROPERTY = "ralvalor.update.dir";
    private static final String V = Zenvilio.CurrentVersion;

    // Settings, saved in <dataDir>/engine.json.
    private File dir;
    private String sn = "", pub = "", apiMode = "official", serverUrl = "", token = "";
    private long mtu = Zenvilio.DefaultMTU;
    private boolean autoConnect = true;
    private JSONObject remarks = new JSONObject();

    // Session. `session` is the token this node registered with (empty while not signed in).
    private volatile boolean connected;
    private boolean sigConnected, connecting, disconnecting, needReconnect;
    private String error = "", assignedIp = "", session = "", lanIp = "", endpoint = "", mapped = "";
    private List<String> cidrs = new ArrayList<>();
    private long tunFd = -1;
    private int sigConnects, reprobes;
    private SocketProtector protector;
    /** Per peer id: bytes received, bytes sent, time of the last keepalive (ms). */
    private final Map<String, long[]> traffic = new HashMap<>();

    // Update.
    private String phase = "idle", message = "", target = "", latest = "", catalogSha = "", localSha = "", apkPath = "";
    private double percent;
    private boolean show, hasUpdate, force, hashMatch, loopStarted;
    private File catalogApk;

    // ---- settings ----

    @Implementation
    public synchronized void init(String serverURL, String networkToken, String dataDir) throws Exception {
        File d = new File(dataDir == null ? "" : dataDir.trim());
        d.mkdirs();
        if (!d.isDirectory()) throw new Exception("数据目录无效");
        dir = d;
        JSONObject o = readJson(new File(d, "engine.json"));
        sn = o.optString("sn");
        pub = o.optString("pub_key");
        apiMode = o.optString("api_mode", "official");
        serverUrl = o.optString("server_url", serverURL == null ? "" : serverURL.trim());
        token = o.optString("token", networkToken == null ? "" : networkToken.trim());
        mtu = o.optLong("mtu", Zenvilio.DefaultMTU);
        autoConnect = o.optBoolean("auto_connect", true);
        remarks = o.optJSONObject("remarks") == null ? new JSONObject() : o.optJSONObject("remarks");
        if (sn.isEmpty() || pub.isEmpty()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            sn = UUID.randomUUID().toString().replace("-", "");
            pub = Base64.getEncoder().encodeToString(key);
            save();
        }
    }

    @Implementation
    public synchronized void setConfig(String apiMode, String serverUrl, String token, long mtu, boolean autoConnect)
            throws Exception {
        requireInit();
        this.apiMode = validate(apiMode, serverUrl, token);
        this.serverUrl = serverUrl.trim();
        this.token = token.trim();
        this.mtu = mtu > 0 ? mtu : Zenvilio.DefaultMTU;
        this.autoConnect = autoConnect;
        error = "";
        save();
    }

    @Implementation
    public synchronized String configJSON() {
        return obj("api_mode", apiMode, "server_url", serverUrl, "token", token, "mtu", mtu,
                "auto_connect", autoConnect, "sn", sn, "version", V).toString();
    }

    /** A remark for any node id (this node's too), kept by this engine only; blank clears it. */
    @Implementation
    public synchronized void setRemark(String peerId, String remark) throws Exception {
        requireInit();
        if (peerId == null || peerId.trim().isEmpty()) throw new Exception("节点 ID 为空");
        if (remark == null || remark.trim().isEmpty()) remarks.remove(peerId.trim());
        else remarks.put(peerId.trim(), remark.trim());
        save();
    }

    /** The checks RalvalorUi.configReady makes; returns the mode: official unless custom. */
    static String validate(String mode, String url, String tok) throws Exception {
        String t = tok == null ? "" : tok.trim();
        if (t.isEmpty()) throw new Exception("缺少组网空间 Token");
        if (!t.startsWith("NET_TOKEN_") || t.length() < 16) throw new Exception("无效的组网空间 Token");
        if (!"custom".equals(mode)) return "official";
        if (url == null || url.trim().isEmpty()) throw new Exception("自建模式需要填写控制器地址");
        return "custom";
    }

    private void requireInit() throws Exception {
        if (dir == null) throw new Exception("请先 Init");
    }

    private void save() throws Exception {
        dir.mkdirs();
        write("engine.json", obj("sn", sn, "pub_key", pub, "api_mode", apiMode, "server_url", serverUrl,
                "token", token, "mtu", mtu, "auto_connect", autoConnect, "remarks", remarks).toString());
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String name() { return sn.isEmpty() ? "" : "android-" + sn.substring(0, 6); }

    // ---- session ----

    @Implementation
    public synchronized void markConnecting() {
        if (!connected) connecting = true;
        error = "";
    }

    @Implementation
    public synchronized void markDisconnecting() { disconnecting = true; }

    @Implementation
    public synchronized void cancelConnectWait() { connecting = false; }

    @Implementation
    public synchronized void setLastError(String errText) {
        error = errText == null ? "" : errText;
        connecting = false;
    }

    @Implementation
    public synchronized void setProtector(SocketProtector protector) { this.protector = protector; }

    /** Registers this node in the space of its token; the controller assigns its virtual IP. */
    @Implementation
    public synchronized String auth() throws Exception {
        requireInit();
        if (disconnecting) throw new Exception("正在断开");
        validate(apiMode, serverUrl, token);
        assignedIp = Controller.register(token, this, sn, name(), pub, endpoint, cidrs).ip;
        session = token;
        sigConnected = true;
        sigConnects++;
        mapped = endpoint;
        error = "";
        return obj("assigned_ip", assignedIp, "mtu", mtu, "subnet_cidr", Controller.space(token).subnet).toString();
    }

    /** Takes ownership of the TUN fd (see ShadowVpnBuilder). */
    @Implementation
    public synchronized void attachTun(long fd) throws Exception {
        if (!sigConnected) throw new Exception("请先 Auth");
        if (fd < 0) throw new Exception("系统未返回通道");
        if (tunFd >= 0 && tunFd != fd) ShadowVpnBuilder.close(tunFd);
        tunFd = fd;
        connected = true;
        connecting = needReconnect = false;
        error = "";
    }

    @Implementation
    public synchronized void maybeSendUp() {
        if (connected) Controller.setOnline(session, sn, true);
    }

    @Implementation
    public synchronized void closeSession() {
        if (tunFd >= 0) ShadowVpnBuilder.close(tunFd);
        tunFd = -1;
        if (!session.isEmpty()) Controller.setOnline(session, sn, false);
        if (connected) needReconnect = true;
        connected = sigConnected = false;
        session = assignedIp = "";
    }

    @Implementation
    public synchronized void disconnect() {
        closeSession();
        connecting = disconnecting = needReconnect = false;
    }

    /** The LAN address and subnets; the endpoint ip:LISTEN_PORT goes to the controller. */
    @Implementation
    public synchronized void setLanInfo(String ip, String cidrsJson) {
        lanIp = ip == null ? "" : ip.trim();
        cidrs = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(cidrsJson);
            for (int i = 0; i < a.length(); i++) if (!a.optString(i).isEmpty()) cidrs.add(a.optString(i));
        } catch (Exception ignored) { }
        endpoint = lanIp.isEmpty() ? "" : lanIp + ":" + LISTEN_PORT;
        Controller.report(space(), sn, endpoint, cidrs);
    }

    /** Re-probes: the mapped endpoint is worked out again from the last LAN info. */
    @Implementation
    public synchronized void notifyNetworkChanged() {
        reprobes++;
        mapped = lanIp.isEmpty() ? "" : lanIp + ":" + LISTEN_PORT;
        Controller.report(space(), sn, endpoint, cidrs);
    }

    @Implementation
    public synchronized String statusJSON() {
        return obj("connected", connected, "sig_connected", sigConnected, "connecting", connecting,
                "disconnecting", disconnecting, "need_reconnect", needReconnect, "force_update", force,
                "assigned_ip", assignedIp, "error", error, "auto_connect", autoConnect, "sn", sn, "version", V).toString();
    }

    private String space() { return session.isEmpty() ? token : session; }

    /** The nodes of this node's space; none while the controller does not know this node. */
    private List<Controller.Node> spaceNodes() {
        List<Controller.Node> all = Controller.nodes(space());
        for (Controller.Node n : all) if (n.id.equals(sn)) return all;
        return new ArrayList<>();
    }

    // ---- peers and overview ----

    /** This node first, then the rest of its space; each online peer gets a keepalive. */
    @Implementation
    public synchronized String peersJSON() {
        JSONArray out = new JSONArray();
        if (sn.isEmpty()) return out.toString();
        Controller.Node me = new Controller.Node();
        me.id = sn; me.name = name(); me.pub = pub; me.ip = assignedIp; me.cidrs = cidrs;
        List<Controller.Node> others = new ArrayList<>();
        for (Controller.Node n : spaceNodes()) {
            if (n.id.equals(sn)) { me.ip = n.ip; me.online = n.online; me.upSince = n.upSince; }
            else others.add(n);
        }
        me.endpoint = endpoint;
        me.online |= connected;
        long[] total = new long[3];
        synchronized (traffic) {
            for (long[] t : traffic.values()) { total[0] += t[0]; total[1] += t[1]; }
        }
        out.put(row(me, true, null, total));
        for (Controller.Node n : others) {
            Integer ms = n.online && connected ? ping(n.id) : null;
            long[] t;
            synchronized (traffic) { t = traffic.containsKey(n.id) ? traffic.get(n.id).clone() : new long[3]; }
            out.put(row(n, false, ms, t));
        }
        return out.toString();
    }

    private JSONObject row(Controller.Node n, boolean local, Integer ms, long[] t) {
        String[] lv = local ? new String[]{"", "", "", ""} : level(n);
        return obj("id", n.id, "name", n.name, "typeName", "Android 节点", "assigned_ip", n.ip == null ? "" : n.ip,
                "endpoint", n.endpoint, "pubKey", n.pub, "isLocal", local, "is_online", n.online,
                "status", n.online ? "online" : "offline", "remark", remarks.optString(n.id), "up_since", n.upSince / 1000,
                "selectionLevel", lv[0], "levelLabel", lv[1], "levelShort", lv[2], "levelGroup", lv[3],
                "latency", ms == null ? JSONObject.NULL : ms, "lastHandshakeUnix", t[2] / 1000,
                "lastHandshake", t[2] > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t[2])) : "",
                "rx", human(t[0]), "tx", human(t[1]));
    }

    /** Tunnel kind to a peer: level, label, short, group. */
    private String[] level(Controller.Node n) {
        if (!Collections.disjoint(cidrs, n.cidrs)) return new String[]{"lan", "局域网直连", "P2P", "局域网直连"};
        if (!endpoint.isEmpty() && !n.endpoint.isEmpty()) return new String[]{"p2p", "P2P 直连", "P2P", "P2P 网络"};
        return new String[]{"relay", "中继转发", "中继", "中继"};
    }

    /** One keepalive round trip through the controller: ms (at least 1), or null if unanswered. */
    private Integer ping(String peer) {
        byte[] msg = ("keepalive " + sn + " " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        long t0 = System.nanoTime();
        byte[] reply = Controller.relay(session, sn, peer, msg);
        long ns = System.nanoTime() - t0;
        if (reply == null) return null;
        count(peer, reply.length, msg.length);
        return (int) Math.max(1, Math.round(ns / 1e6));
    }

    /** A peer's keepalive, arriving through the controller; takes no engine lock. */
    byte[] keepalive(String from, byte[] msg) {
        if (!connected) return null;
        byte[] reply = ("ack " + sn + " " + msg.length).getBytes(StandardCharsets.UTF_8);
        count(from, msg.length, reply.length);
        return reply;
    }

    private void count(String peer, long rx, long tx) {
        synchronized (traffic) {
            long[] t = traffic.computeIfAbsent(peer, k -> new long[3]);
            t[0] += rx;
            t[1] += tx;
            t[2] = System.currentTimeMillis();
        }
    }

    static String human(long b) {
        if (b < 1024) return b + " B";
        int i = Math.min(4, (int) (Math.log(b) / Math.log(1024)));
        return String.format(Locale.ROOT, "%.1f %sB", b / Math.pow(1024, i), "KMGT".charAt(i - 1));
    }

    @Implementation
    public synchronized String serverJSON() {
        Controller.Space s = Controller.space(space());
        Set<String> kinds = new LinkedHashSet<>();
        for (Controller.Node n : spaceNodes()) if (n.online && !n.id.equals(sn)) kinds.add(level(n)[3]);
        JSONObject o = obj("token", token, "subnet_cidr", s == null ? "" : s.subnet, "mode", String.join(" / ", kinds),
                "derp_state", sigConnected ? "ACTIVE" : "STANDBY", "derp_active_addr", sigConnected ? controllerAddr() : "",
                "derp_error", sigConnected ? "" : error, "derp_switch_count", Math.max(0, sigConnects - 1),
                "derp_udp_ready", sigConnected && !mapped.isEmpty(), "turn_state", "OFF", "turn_main", "", "turn_sub", "",
                "stun_mapped_endpoint", mapped, "nat_type", mapped.isEmpty() ? "" : mapped.equals(endpoint) ? "OPEN" : "CHANGED",
                "assigned_ip", assignedIp, "sn", sn, "version", V, "reprobe_count", reprobes);
        return s == null ? o.toString() : put(o, "qos_bandwidth_mbps", s.mbps).toString();
    }

    /** host:port of the controller in use: the custom address, or the official one. */
    private String controllerAddr() {
        String u = "custom".equals(apiMode) ? serverUrl : "https://" + OFFICIAL_HOST;
        String h = u.replaceFirst("^\\w+://", "").replaceFirst("[/?#].*$", "");
        return h.contains(":") ? h : h + (u.startsWith("http://") ? ":80" : ":443");
    }

    @Implementation
    public String applyFreeSpace() { return Controller.issueFreeSpace(); }

    // ---- join code: ralvalor://join?mode=..&api=..&token=.. (URL-encoded) ----

    @Implementation
    public String generateJoinQR(String apiMode, String serverUrl, String token) throws Exception {
        String payload = JOIN_PREFIX + "mode=" + validate(apiMode, serverUrl, token)
                + "&api=" + URLEncoder.encode(serverUrl.trim(), "UTF-8") + "&token=" + URLEncoder.encode(token.trim(), "UTF-8");
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix m = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 320, 320, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return obj("payload", payload, "png_base64", Base64.getEncoder().encodeToString(png.toByteArray())).toString();
    }

    @Implementation
    public String parseJoinQR(String qrText) throws Exception {
        try {
            String s = qrText.trim();
            if (!s.startsWith(JOIN_PREFIX)) throw new IllegalArgumentException();
            Map<String, String> q = new HashMap<>();
            for (String kv : s.substring(JOIN_PREFIX.length()).split("&")) {
                int i = kv.indexOf('=');
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String mode = q.get("mode"), api = q.get("api"), tok = q.get("token");
            if (api == null || !validate(mode, api, tok).equals(mode)) throw new IllegalArgumentException();
            return obj("api_mode", mode, "api", api, "token", tok).toString();
        } catch (Exception e) {
            throw new Exception("入网码无效");
        }
    }

    // ---- feedback ----

    @Implementation
    public synchronized String submitFeedback(String category, String title, String description, String imagesJson,
                                              boolean includeLogs) throws Exception {
        requireInit();
        if (title == null || title.trim().isEmpty() || description == null || description.trim().isEmpty()) {
            throw new Exception("请填写标题和描述");
        }
        int images;
        try {
            images = imagesJson == null || imagesJson.trim().isEmpty() ? 0 : new JSONArray(imagesJson).length();
        } catch (JSONException e) {
            throw new Exception("图片数据无效");
        }
        return Controller.addFeedback(sn, obj("category", category == null ? "" : category.trim(), "title", title.trim(),
                "description", description.trim(), "images", images, "include_logs", includeLogs));
    }

    @Implementation
    public synchronized String listMyFeedbacks() throws Exception {
        requireInit();
        return new JSONArray(Controller.feedbacks(sn)).toString();
    }

    // ---- update ----

    @Implementation
    public synchronized void setInstalledHash(String hash) {
        localSha = hash == null ? "" : hash.trim().toLowerCase(Locale.ROOT);
        if (!"ready".equals(phase)) hashMatch = !localSha.isEmpty() && localSha.equals(catalogSha);
    }

    @Implementation
    public void checkUpdateNow() {
        synchronized (this) {
            if ("downloading".equals(phase) || "applying".equals(phase)) return;
            phase = "checking";
            message = "正在检查更新";
        }
        boolean found = readCatalog();
        synchronized (this) {
            clearUpdateProgress();
            String at = "已是最新，检查于 " + new SimpleDateFormat("HH:mm:ss").format(new Date());
            message = hasUpdate ? "发现新版本 " + latest
                    : found ? "当前已是最新版本 (" + at + ")" : "未找到更新目录 (" + at + ")";
        }
    }

    @Implementation
    public void applyUpdateNow() {
        if (startDownload()) download();
    }

    /** True when a newer forced version has to be installed first; its download is then under way. */
    @Implementation
    public boolean prepareUpdateBeforeConnect() {
        synchronized (this) {
            if (force && !"idle".equals(phase) && !"error".equals(phase)) return true;
        }
        readCatalog();
        if (!force) return false;
        if (startDownload()) new Thread(this::download, "update-download").start();
        return true;
    }

    /** A daemon that checks the catalog silently every 10 minutes and fetches a forced update. */
    @Implementation
    public synchronized void startUpdateLoop() {
        if (loopStarted) return;
        loopStarted = true;
        Thread t = new Thread(() -> {
            while (true) {
                if (updateDir() != null && readCatalog() && force && startDownload()) download();
                try { Thread.sleep(600_000L); } catch (InterruptedException e) { return; }
            }
        }, "update-loop");
        t.setDaemon(true);
        t.start();
    }

    @Implementation
    public synchronized void markUpdateApplying() {
        phase = "applying";
        show = true;
        message = "正在安装 " + target;
    }

    @Implementation
    public synchronized void clearUpdateProgress() {
        phase = "idle";
        show = false;
        message = target = apkPath = "";
        percent = 0;
    }

    @Implementation
    public synchronized String updateProgressJSON() {
        return obj("phase", phase, "percent", percent, "message", message, "version", target, "show", show,
                "force", force, "apk_path", apkPath, "latest_version", latest, "current_version", V,
                "local_sha256", localSha, "catalog_sha256", catalogSha, "hash_match", hashMatch, "has_update", hasUpdate)
                .toString();
    }

    @Implementation
    public synchronized void writePendingReconnect() {
        try {
            if (dir != null) write("pending_reconnect", String.valueOf(System.currentTimeMillis()));
        } catch (Exception ignored) { }
    }

    @Implementation
    public synchronized boolean consumePendingReconnect() {
        return dir != null && new File(dir, "pending_reconnect").delete();
    }

    private static File updateDir() {
        String p = System.getProperty(UPDATE_DIR_PROPERTY);
        return p == null || p.trim().isEmpty() ? null : new File(p.trim());
    }

    /** Reads the catalog; false when there is none. */
    private synchronized boolean readCatalog() {
        File d = updateDir();
        JSONObject c = d == null ? new JSONObject() : readJson(new File(d, "catalog.json"));
        latest = c.optString("version");
        catalogSha = c.optString("sha256").trim().toLowerCase(Locale.ROOT);
        hasUpdate = !latest.isEmpty() && compareVersions(latest, V) > 0;
        force = hasUpdate && c.optBoolean("force");
        catalogApk = hasUpdate ? new File(d, c.optString("file")) : null;
        if (!"ready".equals(phase)) hashMatch = !localSha.isEmpty() && localSha.equals(catalogSha);
        return !latest.isEmpty();
    }

    /** Moves to "downloading" unless one runs already or there is nothing to fetch. */
    private synchronized boolean startDownload() {
        if ("downloading".equals(phase)) return false;
        if (!hasUpdate || dir == null) {
            phase = "idle";
            message = "没有可下载的新版本";
            return false;
        }
        phase = "downloading";
        percent = 0;
        show = true;
        hashMatch = false;
        target = latest;
        apkPath = "";
        message = "正在下载 " + target;
        return true;
    }

    /** Copies the catalog's APK into the data dir in chunks and checks its SHA-256. */
    private void download() {
        File src, out;
        String want;
        synchronized (this) {
            src = catalogApk;
            want = catalogSha;
            out = new File(dir, "update/ralvalor-" + target + ".apk");
        }
        try {
            out.getParentFile().mkdirs();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = Math.max(1, src.length()), done = 0;
            try (InputStream in = new FileInputStream(src); OutputStream o = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    o.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    synchronized (this) { percent = Math.min(99.9, done * 100.0 / total); }
                }
            }
            StringBuilder got = new StringBuilder();
            for (byte b : md.digest()) got.append(String.format("%02x", b));
            synchronized (this) {
                hashMatch = got.toString().equals(want);
                phase = hashMatch ? "ready" : "error";
                if (hashMatch) { percent = 100; apkPath = out.getAbsolutePath(); message = "下载完成，等待安装"; }
                else { message = "升级包校验失败，请重试"; out.delete(); }
            }
        } catch (Exception e) {
            synchronized (this) { phase = "error"; message = "升级包下载失败: " + e.getMessage(); }
        }
    }

    /** Dot by dot, numerically ("1.0.10" > "1.0.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static long num(String s) {
        try { return Long.parseLong("0" + s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    // ---- json ----

    private static JSONObject readJson(File f) {
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static JSONObject obj(Object... kv) { return put(new JSONObject(), kv); }

    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
