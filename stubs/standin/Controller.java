// Stand-in for the SD-WAN controller server the Go engine talks to: in-process, one state for every
// Engine in the JVM. It issues space tokens, registers nodes and hands out their virtual IPs, keeps
// their endpoints and online state, relays keepalives between nodes and stores feedback.
package standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Controller {
    private Controller() {}

    private static final SecureRandom RND = new SecureRandom();
    private static final Map<String, Space> spaces = new HashMap<>();
    private static final Map<String, List<JSONObject>> feedbacks = new HashMap<>();
    private static int feedbackSeq;

    static final class Space {
        final String subnet = "10.9.0.0/24";
        final int mbps;
        final Map<String, Node> nodes = new LinkedHashMap<>();

        Space(int mbps) { this.mbps = mbps; }
    }

    /** A node as the controller knows it; nodes() hands out copies. */
    static final class Node implements Cloneable {
        String id, name, pub, endpoint = "", ip;
        List<String> cidrs = new ArrayList<>();
        boolean online;
        long upSince;
        ShadowEngine engine;

        Node copy() {
            try {
                Node n = (Node) clone();
                n.cidrs = new ArrayList<>(cidrs);
                return n;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new free space (5 Mbps): NET_TOKEN_ and 24 random letters and digits. */
    static synchronized String issueFreeSpace() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder t = new StringBuilder("NET_TOKEN_");
        while (t.length() < 34) t.append(abc.charAt(RND.nextInt(abc.length())));
        spaces.put(t.toString(), new Space(5));
        return t.toString();
    }

    static synchronized Space space(String token) { return spaces.get(token); }

    /** Registers (again) a node; a new one gets the next address of the subnet, from .2 on. */
    static synchronized Node register(String token, ShadowEngine e, String id, String name, String pub,
                                      String endpoint, List<String> cidrs) throws Exception {
        Space s = spaces.get(token);
        if (s == null) throw new Exception("token无效或者过期");
        Node n = s.nodes.get(id);
        if (n == null) {
            String base = s.subnet.substring(0, s.subnet.lastIndexOf('.') + 1);
            int host = 2;
            for (Node o : s.nodes.values()) host = Math.max(host, Integer.parseInt(o.ip.substring(base.length())) + 1);
            if (host > 254) throw new Exception("组网空间地址已用尽");
            n = new Node();
            n.id = id;
            n.ip = base + host;
            s.nodes.put(id, n);
        }
        n.name = name;
        n.pub = pub;
        n.engine = e;
        n.endpoint = endpoint;
        n.cidrs = new ArrayList<>(cidrs);
        return n.copy();
    }

    static synchronized void report(String token, String id, String endpoint, List<String> cidrs) {
        Node n = node(token, id);
        if (n != null) { n.endpoint = endpoint; n.cidrs = new ArrayList<>(cidrs); }
    }

    /** up: the node's tunnel is up (online since now); down: it left. */
    static synchronized void setOnline(String token, String id, boolean up) {
        Node n = node(token, id);
        if (n == null || n.online == up) return;
        n.online = up;
        n.upSince = up ? System.currentTimeMillis() : 0;
    }

    static synchronized List<Node> nodes(String token) {
        List<Node> out = new ArrayList<>();
        Space s = spaces.get(token);
        if (s != null) for (Node n : s.nodes.values()) out.add(n.copy());
        return out;
    }

    /** Hands a keepalive to an online node of the space: its reply, or null. Calls it outside the lock. */
    static byte[] relay(String token, String from, String to, byte[] msg) {
        ShadowEngine e;
        synchronized (Controller.class) {
            Node n = node(token, to);
            e = n != null && n.online ? n.engine : null;
        }
        return e == null ? null : e.keepalive(from, msg);
    }

    private static Node node(String token, String id) {
        Space s = spaces.get(token);
        return s == null ? null : s.nodes.get(id);
    }

    /** Stores a node's feedback with id, status and times; returns the id. */
    static synchronized String addFeedback(String sn, JSONObject fb) {
        String id = String.format("FB%06d", ++feedbackSeq);
        ShadowEngine.put(fb, "id", id, "status", "待处理", "admin_reply", "", "replied_at", "",
                "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        feedbacks.computeIfAbsent(sn, k -> new ArrayList<>()).add(0, fb);
        return id;
    }

    /** The node's feedback, newest first. */
    static synchronized List<JSONObject> feedbacks(String sn) {
        return new ArrayList<>(feedbacks.getOrDefault(sn, new ArrayList<>()));
    }
}
