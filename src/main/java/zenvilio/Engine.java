/*
 * Wraps an engine object that lives in native code behind a Java proxy, which holds only an
 * integer reference number and sends every call through native methods. A proxy comes from one of
 * two places. The public constructor asks native code for a fresh engine, and the package
 * constructor adopts a number already issued. Both register the proxy with Seq before returning.
 * The native methods take and return plain strings, longs, booleans and the SocketProtector
 * callback, and several of them return text whose names end in JSON.
 */
package zenvilio;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    static {
        // Forces the Zenvilio static block to run, which loads the shared library before any
        // native method here can be called.
        Zenvilio.touch();
    }

    /**
     * Handle to the native engine. It is fixed for the life of the proxy and used by every native
     * call on this object.
     */
    private final int refnum;

    /**
     * Records one more reference under this number through Seq before handing the number out, so
     * the native object is counted as in use by whoever receives it.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Engine() {
        // Native code allocates the engine and returns its number. Tracking follows at once so the
        // proxy is registered before any other call can use it.
        this.refnum = __NewEngine();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Adopts a number issued elsewhere, for example one behind the Engine returned by
     * Zenvilio.newEngine, instead of allocating a new engine.
     */
    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewEngine();

    public native String applyFreeSpace() throws Exception;

    public native void applyUpdateNow();

    public native void attachTun(long fd) throws Exception;

    public native String auth() throws Exception;

    public native void cancelConnectWait();

    public native void checkUpdateNow();

    public native void clearUpdateProgress();

    public native void closeSession() throws Exception;

    public native String configJSON();

    public native boolean consumePendingReconnect();

    public native void disconnect() throws Exception;

    public native String generateJoinQR(String apiMode, String serverUrl, String token) throws Exception;

    public native String getFeedback(String feedbackID) throws Exception;

    public native void init(String serverURL, String networkToken, String dataDir) throws Exception;

    public native void kickStaleSignal();

    public native String listMyFeedbacks() throws Exception;

    public native void markConnecting();

    public native void markDisconnecting();

    public native void markUpdateApplying();

    public native void maybeSendUp();

    public native void notifyNetworkChanged();

    public native String parseJoinQR(String qrText) throws Exception;

    public native String peersBriefJSON();

    public native String peersJSON();

    public native boolean prepareUpdateBeforeConnect();

    public native String serverJSON();

    public native void setConfig(String apiMode, String serverUrl, String token, long mtu, boolean autoConnect) throws Exception;

    public native void setInstalledHash(String hash);

    public native void setLanInfo(String ip, String cidrsJson);

    public native void setLastError(String errText);

    /**
     * Hands the engine a Java callback whose protect method receives an fd as a long and answers
     * with a boolean.
     */
    public native void setProtector(SocketProtector protector);

    public native void setRemark(String peerID, String remark) throws Exception;

    public native void startUpdateLoop();

    public native String statusJSON();

    public native String submitFeedback(String category, String title, String description, String imagesJson, boolean includeLogs) throws Exception;

    public native void tryUpdate();

    public native String updateProgressJSON();

    public native void writePendingReconnect();

    // Engine exposes no fields, so any two engines compare equal.
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of an empty array is 1, so every engine hashes to 1, which matches
        // equals treating all engines as equal.
        return Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        b.append("}");
        return b.toString();
    }
}
