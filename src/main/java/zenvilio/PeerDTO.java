/*
 * Holds one peer's record in a native object and exposes each of its nineteen values through
 * paired native getters and setters, keeping no copy on the Java side. A value read later reflects
 * any setter call made in between. equals, hashCode and toString each read every value again
 * through those getters, in the same fixed order, so they describe the object as it stands at the
 * moment of the call. Most values are strings, except LastHandshakeUnix, which is a long, and
 * Online and IsLocal, which are booleans.
 */
package zenvilio;

import go.Seq;

import java.util.Arrays;

public final class PeerDTO implements Seq.Proxy {
    static {
        Zenvilio.touch();
    }

    /**
     * Number of the native peer object. Every getter and setter acts on the object this number
     * names.
     */
    private final int refnum;

    /**
     * Registers one more reference under this number through Seq before returning it.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing native peer by its number and registers the proxy with Seq. No new native
     * object is allocated.
     */
    PeerDTO(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates an empty native peer and returns its number. Only the public constructor calls it.
     */
    private static native int __New();

    public final native String getID();

    public final native void setID(String id);

    public final native String getName();

    public final native void setName(String name);

    public final native String getTypeName();

    public final native void setTypeName(String typeName);

    public final native String getStatus();

    public final native void setStatus(String status);

    public final native String getAllowedIps();

    public final native void setAllowedIps(String allowedIps);

    public final native String getEndpoint();

    public final native void setEndpoint(String endpoint);

    public final native String getPubKey();

    public final native void setPubKey(String pubKey);

    public final native String getRx();

    public final native void setRx(String rx);

    public final native String getTx();

    public final native void setTx(String tx);

    public final native String getLastHandshake();

    public final native void setLastHandshake(String lastHandshake);

    /**
     * The only long value in the record. equals compares it with != and hashCode boxes it to Long.
     */
    public final native long getLastHandshakeUnix();

    public final native void setLastHandshakeUnix(long lastHandshakeUnix);

    public final native String getSelectionLevel();

    public final native void setSelectionLevel(String selectionLevel);

    public final native String getLevelLabel();

    public final native void setLevelLabel(String levelLabel);

    public final native String getLevelShort();

    public final native void setLevelShort(String levelShort);

    public final native String getLevelGroup();

    public final native void setLevelGroup(String levelGroup);

    public final native String getAssignedIP();

    public final native void setAssignedIP(String assignedIP);

    /**
     * The two boolean values, Online and IsLocal, are compared with != in equals and boxed to
     * Boolean in hashCode.
     */
    public final native boolean getOnline();

    public final native void setOnline(boolean online);

    public final native boolean getIsLocal();

    public final native void setIsLocal(boolean isLocal);

    public final native String getRemark();

    public final native void setRemark(String remark);

    /**
     * Creates a new native peer through __New and registers it at once. The setters then fill in
     * values one at a time.
     */
    public PeerDTO() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Compares the nineteen values in the same order that hashCode uses and stops at the first
     * mismatch, so it makes at most thirty-eight native reads. Identity is not checked first, so
     * comparing an object with itself still reads every value twice.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PeerDTO)) {
            return false;
        }
        PeerDTO that = (PeerDTO) o;
        // Null-safe check used for every string value. Two nulls match, a null against a non-null
        // fails, and otherwise String.equals decides. For example, ID null on both sides passes,
        // while null against "a" returns false at once.
        String thisID = this.getID();
        String thatID = that.getID();
        if (thisID == null) {
            if (thatID != null) {
                return false;
            }
        } else if (!thisID.equals(thatID)) {
            return false;
        }
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        String thisTypeName = this.getTypeName();
        String thatTypeName = that.getTypeName();
        if (thisTypeName == null) {
            if (thatTypeName != null) {
                return false;
            }
        } else if (!thisTypeName.equals(thatTypeName)) {
            return false;
        }
        String thisStatus = this.getStatus();
        String thatStatus = that.getStatus();
        if (thisStatus == null) {
            if (thatStatus != null) {
                return false;
            }
        } else if (!thisStatus.equals(thatStatus)) {
            return false;
        }
        String thisAllowedIps = this.getAllowedIps();
        String thatAllowedIps = that.getAllowedIps();
        if (thisAllowedIps == null) {
            if (thatAllowedIps != null) {
                return false;
            }
        } else if (!thisAllowedIps.equals(thatAllowedIps)) {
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
        String thisPubKey = this.getPubKey();
        String thatPubKey = that.getPubKey();
        if (thisPubKey == null) {
            if (thatPubKey != null) {
                return false;
            }
        } else if (!thisPubKey.equals(thatPubKey)) {
            return false;
        }
        String thisRx = this.getRx();
        String thatRx = that.getRx();
        if (thisRx == null) {
            if (thatRx != null) {
                return false;
            }
        } else if (!thisRx.equals(thatRx)) {
            return false;
        }
        String thisTx = this.getTx();
        String thatTx = that.getTx();
        if (thisTx == null) {
            if (thatTx != null) {
                return false;
            }
        } else if (!thisTx.equals(thatTx)) {
            return false;
        }
        String thisLastHandshake = this.getLastHandshake();
        String thatLastHandshake = that.getLastHandshake();
        if (thisLastHandshake == null) {
            if (thatLastHandshake != null) {
                return false;
            }
        } else if (!thisLastHandshake.equals(thatLastHandshake)) {
            return false;
        }
        // Primitive values can't be null, so a plain != decides.
        long thisLastHandshakeUnix = this.getLastHandshakeUnix();
        long thatLastHandshakeUnix = that.getLastHandshakeUnix();
        if (thisLastHandshakeUnix != thatLastHandshakeUnix) {
            return false;
        }
        String thisSelectionLevel = this.getSelectionLevel();
        String thatSelectionLevel = that.getSelectionLevel();
        if (thisSelectionLevel == null) {
            if (thatSelectionLevel != null) {
                return false;
            }
        } else if (!thisSelectionLevel.equals(thatSelectionLevel)) {
            return false;
        }
        String thisLevelLabel = this.getLevelLabel();
        String thatLevelLabel = that.getLevelLabel();
        if (thisLevelLabel == null) {
            if (thatLevelLabel != null) {
                return false;
            }
        } else if (!thisLevelLabel.equals(thatLevelLabel)) {
            return false;
        }
        String thisLevelShort = this.getLevelShort();
        String thatLevelShort = that.getLevelShort();
        if (thisLevelShort == null) {
            if (thatLevelShort != null) {
                return false;
            }
        } else if (!thisLevelShort.equals(thatLevelShort)) {
            return false;
        }
        String thisLevelGroup = this.getLevelGroup();
        String thatLevelGroup = that.getLevelGroup();
        if (thisLevelGroup == null) {
            if (thatLevelGroup != null) {
                return false;
            }
        } else if (!thisLevelGroup.equals(thatLevelGroup)) {
            return false;
        }
        String thisAssignedIP = this.getAssignedIP();
        String thatAssignedIP = that.getAssignedIP();
        if (thisAssignedIP == null) {
            if (thatAssignedIP != null) {
                return false;
            }
        } else if (!thisAssignedIP.equals(thatAssignedIP)) {
            return false;
        }
        boolean thisOnline = this.getOnline();
        boolean thatOnline = that.getOnline();
        if (thisOnline != thatOnline) {
            return false;
        }
        boolean thisIsLocal = this.getIsLocal();
        boolean thatIsLocal = that.getIsLocal();
        if (thisIsLocal != thatIsLocal) {
            return false;
        }
        String thisRemark = this.getRemark();
        String thatRemark = that.getRemark();
        if (thisRemark == null) {
            if (thatRemark != null) {
                return false;
            }
        } else if (!thisRemark.equals(thatRemark)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boxes LastHandshakeUnix and the two flags so that all nineteen values fit one Object
        // array, and Arrays.hashCode counts null entries as 0. Because setters can change the
        // values, the hash can change too. A PeerDTO modified after being put in a HashSet or used
        // as a HashMap key may no longer be found there.
        return Arrays.hashCode(new Object[]{getID(), getName(), getTypeName(), getStatus(), getAllowedIps(), getEndpoint(), getPubKey(), getRx(), getTx(), getLastHandshake(), getLastHandshakeUnix(), getSelectionLevel(), getLevelLabel(), getLevelShort(), getLevelGroup(), getAssignedIP(), getOnline(), getIsLocal(), getRemark()});
    }

    /**
     * Appends each label and its value followed by a comma, including after the last value, so the
     * output ends in ",}". A null string prints as null. For example, with ID unset and Remark
     * "x", the output starts "PeerDTO{ID:null," and ends "Remark:x,}".
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PeerDTO").append("{");
        b.append("ID:").append(getID()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("TypeName:").append(getTypeName()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("AllowedIps:").append(getAllowedIps()).append(",");
        b.append("Endpoint:").append(getEndpoint()).append(",");
        b.append("PubKey:").append(getPubKey()).append(",");
        b.append("Rx:").append(getRx()).append(",");
        b.append("Tx:").append(getTx()).append(",");
        b.append("LastHandshake:").append(getLastHandshake()).append(",");
        b.append("LastHandshakeUnix:").append(getLastHandshakeUnix()).append(",");
        b.append("SelectionLevel:").append(getSelectionLevel()).append(",");
        b.append("LevelLabel:").append(getLevelLabel()).append(",");
        b.append("LevelShort:").append(getLevelShort()).append(",");
        b.append("LevelGroup:").append(getLevelGroup()).append(",");
        b.append("AssignedIP:").append(getAssignedIP()).append(",");
        b.append("Online:").append(getOnline()).append(",");
        b.append("IsLocal:").append(getIsLocal()).append(",");
        b.append("Remark:").append(getRemark()).append(",");
        b.append("}");
        return b.toString();
    }
}
