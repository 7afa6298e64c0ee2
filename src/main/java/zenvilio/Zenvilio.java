/*
 * Holds package-wide constants and static native entry points. Its static block loads the shared
 * library and then runs _init, once per class load, before any member here can be used.
 */
package zenvilio;

import go.Seq;

@SuppressWarnings({"unused"})
public abstract class Zenvilio {
    private Zenvilio() {}

    public static final String CurrentVersion = "1.0.76";

    public static final long DefaultMTU = 1280L;

    public static native String getLocalIPv4Address();

    public static native String getPublicIPv4Address();

    public static native Engine newEngine();

    // Has no body. Calling it only forces this class's static block to run, which is how each
    // proxy class gets the library loaded first.
    public static void touch() {}
    private static native void _init();
    static {
        Seq.touch(); // for loading the shared lib
        _init();
    }

    // Presents a native protector as a SocketProtector, with protect answered in native code.
    private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxySocketProtector(int refnum) {this.refnum = refnum; Seq.trackGoRef(refnum, this);}
        private final int refnum;
        
        @Override public native boolean protect(long fd);
    }
}
