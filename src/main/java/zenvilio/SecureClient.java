/*
 * Proxies a native client object that carries a server URL and a network token, both read and
 * written through native accessors. There is no public constructor, so Java gets one only by
 * wrapping a number issued by native code. equals and hashCode depend on just those two values.
 * syncServerTime is a separate native call that takes no arguments and returns nothing.
 */
package zenvilio;

import go.Seq;

import java.util.Arrays;

public final class SecureClient implements Seq.Proxy {
    static {
        Zenvilio.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The only constructor. It registers the proxy with Seq under the given number.
     */
    SecureClient(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getServerURL();

    public final native void setServerURL(String serverURL);

    public final native String getNetworkToken();

    public final native void setNetworkToken(String networkToken);

    public native void syncServerTime();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SecureClient)) {
            return false;
        }
        // Same null-safe check as the other proxies: two nulls match, and null against a value
        // does not.
        SecureClient that = (SecureClient) o;
        String thisServerURL = this.getServerURL();
        String thatServerURL = that.getServerURL();
        if (thisServerURL == null) {
            if (thatServerURL != null) {
                return false;
            }
        } else if (!thisServerURL.equals(thatServerURL)) {
            return false;
        }
        String thisNetworkToken = this.getNetworkToken();
        String thatNetworkToken = that.getNetworkToken();
        if (thisNetworkToken == null) {
            if (thatNetworkToken != null) {
                return false;
            }
        } else if (!thisNetworkToken.equals(thatNetworkToken)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getServerURL(), getNetworkToken()});
    }

    @Override
    public String toString() {
        // Writes both values, the token included, as ServerURL:...,NetworkToken:..., followed by
        // }.
        StringBuilder b = new StringBuilder();
        b.append("SecureClient").append("{");
        b.append("ServerURL:").append(getServerURL()).append(",");
        b.append("NetworkToken:").append(getNetworkToken()).append(",");
        b.append("}");
        return b.toString();
    }
}
