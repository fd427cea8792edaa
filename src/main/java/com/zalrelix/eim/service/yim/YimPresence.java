/*
 * Snapshot of one user's presence, pairing the user with a non-error status, a client version
 * number and optional picture sharing data. It derives a client label from the version.
 */
package com.zalrelix.eim.service.yim;

public final class YimPresence {

    private final com.zalrelix.eim.model.User uid;
    private final PresenceStatus2 state;
    private final int version;

    private PictureShare picture;

    public YimPresence(final com.zalrelix.eim.model.User uid,
                       final PresenceStatus2 status,
                       final int versionNumber,
                       final PictureShare pictureShare)
    {
        // Refuses a status whose state is ERROR with IllegalStateException; a null status fails
        // here with NullPointerException.
        if (status.getState() == PresenceStatus.ERROR)
            throw new IllegalStateException("Invalid state: " + status);

        this.state = status;
        this.uid = uid;
        this.version = versionNumber;
        this.picture = pictureShare;
    }

    public com.zalrelix.eim.model.User getUid() { return uid; }

    public PresenceStatus2 getState() { return state; }

    /**
     * Converts through PresenceStatus2.toPresence on each call; nothing is cached.
     */
    public com.zalrelix.eim.model.PresenceStatus getStateDetails() { return state.toPresence(); }

    public PictureShare getPicture() { return picture; }

    public int getVersion() { return version; }

    /**
     * Versions of zero or below give null, and listed values map to fixed labels, with three
     * values sharing one label. Anything else gives "Unknown [n]", for example "Unknown [12345]".
     */
    public String getClientName() {
        if (0 >= version) return null;

        String strClientName;
        switch (version) {
        case 2:
            strClientName = "Mobile";
            break;
        case 3075:
            strClientName = "Web Messenger";
            break;
        case 262651:
            strClientName = "libyahoo2";
            break;
        case 262655:
            strClientName = "Yahoo 5 or bellow";
            break;
        case 278527:
            strClientName = "Yahoo 6";
            break;
        case 524223:
            strClientName = "Yahoo 7";
            break;
        case 822543:
        case 1572799:
        case 2097087:
            strClientName = "Yahoo 8";
            break;
        case 2088895:
            strClientName = "Yahoo 9";
            break;
        default :
            strClientName = "Unknown [" + version + ']';
        }
        return strClientName;
    }

    @Override
    public String toString() {
        // Drops both the version and the client parts when the version is not positive, which
        // agrees with getClientName returning null there.
        return "uid=" + uid
            + ", state=" + state
            + ", picture: " + picture
            + (0 < version ? ", version=" + version : "")
            + (0 < version ? ", client=" + getClientName() : "");
    }
}
