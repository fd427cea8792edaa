/*
 * Immutable description of how a user shares a picture: a share type (0 none, 1 avatar, 2
 * picture), an optional checksum and an optional avatar uid. Construction rejects other types, and
 * a string checksum that is null or empty becomes no checksum. merge fills a share's missing
 * fields from another share and keeps its type.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.EIMChecksum;

public final class PictureShare implements Cloneable {
    /**
     * Read once from the "YimLogParse" tag, default false. It only enables the warning in
     * createChecksum.
     */
    protected static final boolean parseLogEnabled;
    public static final int NO_SHARE = 0;
    public static final int AVATAR = 1;
    public static final int PICTURE = 2;
    private final int shareType;
    private final EIMChecksum checksum;
    private final String uid;

    static {
        parseLogEnabled = EIMLogger.getLogger().getTag("YimLogParse", false);
    }

    public PictureShare(int shareType, EIMChecksum checksum, String uid) {
        if(false == isValidShareType(shareType)) {
            throw new IllegalArgumentException("Unknown picture share type=" + shareType);
        } else {
            this.shareType = shareType;
            this.checksum = checksum;
            this.uid = uid;
        }
    }

    /**
     * A null or empty checksum string gives a null checksum. A warning is logged only for PICTURE
     * shares and only when parse logging is on.
     */
    public PictureShare(int shareType, String checksum, String uid) {
        this(shareType, createChecksum(shareType, checksum), uid);
    }

    private static final EIMChecksum createChecksum(int shareType, String value) {
        EIMChecksum checksum;
        if(null != value && value.length() > 0) {
            checksum = new EIMChecksum(0, value);
        } else {
            if(parseLogEnabled && shareType == 2) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Invalid string for checksum: " + value);
            }

            checksum = null;
        }

        return checksum;
    }

    public int getShareType() {
        return this.shareType;
    }

    public boolean isAvatarOrPicture() {
        return isAvatarOrPictureType(this.shareType);
    }

    public EIMChecksum getChecksum() {
        return this.checksum;
    }

    public String getUid() {
        return this.uid;
    }

    /**
     * Compares type first, then checksum and uid, where a null field equals only another null
     * field.
     */
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(other != null && this.getClass() == other.getClass()) {
            PictureShare share = (PictureShare)other;
            if(this.shareType != share.shareType) {
                return false;
            } else {
                if(this.checksum != null) {
                    if(!this.checksum.equals(share.checksum)) {
                        return false;
                    }
                } else if(share.checksum != null) {
                    return false;
                }

                if(this.uid != null) {
                    if(!this.uid.equals(share.uid)) {
                        return false;
                    }
                } else if(share.uid != null) {
                    return false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Combines the same three fields as equals, with null contributing 0, so equal shares hash
     * equally.
     */
    public int hashCode() {
        byte prime = 31;
        int result = prime * this.shareType + (this.checksum != null?this.checksum.hashCode():0);
        result = prime * result + (this.uid != null?this.uid.hashCode():0);
        return result;
    }

    /**
     * Goes through the validating constructor with the same field references. Because the fields
     * are final, the copy behaves like the original.
     */
    public PictureShare clone() {
        return new PictureShare(this.shareType, this.checksum, this.uid);
    }

    /**
     * A null other just clones this share. Otherwise the result keeps this type and takes each
     * null checksum or uid from other. For example, (AVATAR, null, "a") merged with (PICTURE, c2,
     * "b") gives (AVATAR, c2, "a").
     */
    public PictureShare merge(PictureShare other) {
        return null == other?this.clone():new PictureShare(this.shareType, null != this.checksum?this.checksum:other.getChecksum(), null != this.uid?this.uid:other.getUid());
    }

    public String toString() {
        return "typeShare=\'" + describeShareType(this.shareType) + '\'' + ", checksum=" + this.checksum + ", uidAvatar=" + this.uid;
    }

    /**
     * Any value outside 0–2 is described as "Unknown" instead of throwing.
     */
    public static final String describeShareType(int shareType) {
        String name;
        switch(shareType) {
        case 0:
            name = "No share";
            break;
        case 1:
            name = "Avatar";
            break;
        case 2:
            name = "Picture";
            break;
        default:
            name = "Unknown";
        }

        return name;
    }

    public static final boolean isValidShareType(int shareType) {
        boolean valid;
        switch(shareType) {
        case 0:
        case 1:
        case 2:
            valid = true;
            break;
        default:
            valid = false;
        }

        return valid;
    }

    /**
     * True only for 1 (AVATAR) and 2 (PICTURE).
     */
    public static final boolean isAvatarOrPictureType(int shareType) {
        boolean result;
        if(shareType != 1 && shareType != 2) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }
}
