// Stand-in for gomobile's go.Seq runtime class: the binding in src/main/java/zenvilio compiles
// against it. It loads no native library; under Robolectric the engine's native methods are answered
// by the shadows in stubs/standin.
package go;

public final class Seq {
    private Seq() {}

    /** Implemented by every Java handle of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** The real runtime loads the Go library here; the stand-in has none to load. */
    public static void touch() {}

    public static void incGoRef(int refnum, Object o) {}

    public static void trackGoRef(int refnum, Object o) {}
}
