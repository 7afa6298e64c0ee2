/*
 * Holds a public key, an endpoint and a keepalive value in a native object reached by reference
 * number, using native getters and setters with no Java-side copy. The public constructor
 * allocates a fresh native object through __New, and the package constructor adopts an existing
 * number. equals, hashCode and toString read all three values live, in the same order.
 */
package zenvilio;

import go.Seq;

import java.util.Arrays;

public final class PeerSpec implements Seq.Proxy {
    static {
        Zenvilio.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    PeerSpec(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getPublicKey();

    public final native void setPublicKey(String publicKey);

    public final native String getEndpoint();

    public final native void setEndpoint(String endpoint);

    public final native long getKeepalive();

    public final native void setKeepalive(long keepalive);

    public PeerSpec() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Two null strings match, and otherwise String.equals decides. The long keepalive is compared
     * with !=, and the first mismatch returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PeerSpec)) {
            return false;
        }
        PeerSpec that = (PeerSpec) o;
        String thisPublicKey = this.getPublicKey();
        String thatPublicKey = that.getPublicKey();
        if (thisPublicKey == null) {
            if (thatPublicKey != null) {
                return false;
            }
        } else if (!thisPublicKey.equals(thatPublicKey)) {
            return false;
        }
        String thisEndpoint = this.getEndpoint();
        String thatEndpoint = that.getEndpoint();
        if (thisEndpoint == null) {
            if (thatEndpoint != null) {
                return false;
            }
        } else if (!thisEndpoint.equals(thatEndpoint)) {
            return false;
        }
        long thisKeepalive = this.getKeepalive();
        long thatKeepalive = that.getKeepalive();
        if (thisKeepalive != thatKeepalive) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Keepalive is boxed to Long. A change through any setter changes the hash.
        return Arrays.hashCode(new Object[]{getPublicKey(), getEndpoint(), getKeepalive()});
    }

    @Override
    public String toString() {
        // Output looks like PeerSpec{PublicKey:k,Endpoint:e,Keepalive:25,} with a comma after the
        // last value.
        StringBuilder b = new StringBuilder();
        b.append("PeerSpec").append("{");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        b.append("Endpoint:").append(getEndpoint()).append(",");
        b.append("Keepalive:").append(getKeepalive()).append(",");
        b.append("}");
        return b.toString();
    }
}
