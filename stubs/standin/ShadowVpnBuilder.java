// Stand-in for the system side of android.net.VpnService.Builder: under Robolectric the real builder
// cannot take numeric addresses and establish() has no VPN to create. This shadow records what the app
// configured and hands out a real descriptor (a temp file opened read-write) as the TUN device; after
// detachFd the engine stand-in owns its fd number and releases it with close(fd).
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile String lastAddress = "", lastRoute = "", lastSession = "";
    private static volatile int lastMtu;
    private static final Map<Integer, Tun> owned = new HashMap<>();
    private static int spare = 100000;

    @RealObject private VpnService.Builder realBuilder;
    private String address = "", route = "", session = "";
    private int mtu;

    @Implementation
    public VpnService.Builder setSession(String s) { session = s; return realBuilder; }

    @Implementation
    public VpnService.Builder setMtu(int m) { mtu = m; return realBuilder; }

    @Implementation
    public VpnService.Builder addAddress(String a, int prefix) { address = a + "/" + prefix; return realBuilder; }

    @Implementation
    public VpnService.Builder addRoute(String a, int prefix) { route = a + "/" + prefix; return realBuilder; }

    /** Like the system: no address, no interface (null). */
    @Implementation
    public ParcelFileDescriptor establish() throws Exception {
        if (address.isEmpty()) return null;
        File f = File.createTempFile("tun", ".dev");
        f.deleteOnExit();
        lastAddress = address; lastRoute = route; lastMtu = mtu; lastSession = session;
        return new Tun(f, new RandomAccessFile(f, "rw"));
    }

    /** Closes a TUN the engine took with detachFd; other numbers are ignored. */
    public static void close(long fd) {
        Tun t;
        synchronized (owned) { t = owned.remove((int) fd); }
        if (t != null) t.release();
    }

    public static boolean isOpen(long fd) { synchronized (owned) { return owned.containsKey((int) fd); } }
    public static String address() { return lastAddress; }
    public static String route() { return lastRoute; }
    public static int mtu() { return lastMtu; }
    public static String session() { return lastSession; }

    /**
     * Robolectric cannot run the real detachFd (it needs Android's FileDescriptor internals), so it is
     * done here: the number is the process's fd of the file (from /proc/self/fd), else a spare number.
     */
    static final class Tun extends ParcelFileDescriptor {
        private final File file;
        private final RandomAccessFile raf;
        private int fd = -1;
        private boolean done;

        Tun(File file, RandomAccessFile raf) throws Exception {
            super(raf.getFD());
            this.file = file;
            this.raf = raf;
        }

        @Override
        public synchronized int getFd() {
            if (done) throw new IllegalStateException("Already closed");
            if (fd >= 0) return fd;
            try (Stream<Path> s = Files.list(Paths.get("/proc/self/fd"))) {
                Path me = file.toPath().toRealPath();
                for (Path p : (Iterable<Path>) s::iterator) {
                    try {
                        if (Files.readSymbolicLink(p).equals(me)) return fd = Integer.parseInt(p.getFileName().toString());
                    } catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }
            synchronized (owned) { return fd = ++spare; }
        }

        @Override
        public synchronized int detachFd() {
            int n = getFd();
            done = true;
            synchronized (owned) { owned.put(n, this); }
            return n;
        }

        @Override
        public synchronized void close() {
            if (!done) { done = true; release(); }
        }

        /** The owner closes it; the parent's finalizer would close it under the engine. */
        @SuppressWarnings("deprecation")
        @Override
        protected void finalize() { }

        void release() {
            try { raf.close(); } catch (Exception ignored) { }
            file.delete();
        }
    }
}
