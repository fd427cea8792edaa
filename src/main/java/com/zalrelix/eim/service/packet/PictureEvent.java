/*
 * Maps the picture and avatar packets onto one event type carrying sender, recipient, image URL,
 * filename, expiry date and a PictureShare descriptor; the event can also be built locally from a
 * descriptor. parse first collects all pairs. It then uses the packet's action to choose the event
 * type and share type, with key 13 deciding for PICTURE and key 198 for AVATAR. When an avatar uid
 * is known it builds the URL from settings, and it validates the share type before creating the
 * descriptor. After construction, only the descriptor (through setChecksum, setDescription and
 * mergeDescriptor) and the attached image bytes (through setData) can change.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.Packet.Pair;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimSettings;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.EIMManagerDate;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;

/** Represents picture sent to user */
public final class PictureEvent extends ParsedPacket implements RecipientHolder {
    // Module static

    /** Share type: not set */
    static final int UNSET = -1;

    /** Share type value for share over http */
    static final int TYPE_ONE = 1;

    /** Share type value for share via connector */
    static final int TYPE_TWO = 2;

    /**
     * Marks that key 198 was absent, which sends AVATAR packets to the branch that infers the
     * share type from the uid.
     */
    private static final int NOT_SET = -1;

    /** Mode flag AvatarInfo */
    private static final int MODE_NONE = 0;

    /** Mode flag AvatarInfo */
    private static final int MODE_SET = 1;

    // EVENT: PictureEvent

    private final YimUserUid sender;

    /**
     * Null for events built by fromDescriptor.
     */
    private final YimUserUid recipient;

    /** URL of image */
    private final URL url;

    private final String filename;

    /**
     * Set only when key 38 is present; null for locally built events.
     */
    private final Date dateExpire;

    /** Data */
    private com.zalrelix.eim.service.yim.PictureShare descriptor;

    /**
     * Null until image bytes are attached with setData.
     */
    private byte[] data = null;

    /**
     * Constructor for server-received event
     * 
     * @param packet
     *            The initial packet associated with this picture event
     * @param sender
     *            The (identified) sender of the picture being sent
     * @param recipient
     *            The recipient of the picture
     * @param url
     *            A URL to the location of the data of the picture
     */
    private PictureEvent(EventType type, IncomingPacket packet, YimUserUid sender, YimUserUid recipient, URL url, String filename, Date dateExpire,
            com.zalrelix.eim.service.yim.PictureShare description) throws ProtocolException2 {
        // The event type comes from parse's action switch, not from the constructor.
        super(type, packet);

        this.sender = sender;
        this.recipient = recipient;

        this.url = url;
        this.filename = filename;

        this.descriptor = description;
        this.dateExpire = dateExpire;
    }

    /**
     * Local constructor used by fromDescriptor. It always yields a PictureUserUpdate with
     * AVAILABLE presence and no packet, and leaves recipient, filename and expiry null.
     */
    private PictureEvent(YimUserUid sender, URL url, com.zalrelix.eim.service.yim.PictureShare description) {
        super(EventType.PictureUserUpdate, PresenceStatus.AVAILABLE);

        this.sender = sender;
        this.url = url;
        this.recipient = null;
        this.dateExpire = null;
        this.filename = null;

        this.descriptor = description;
    }

    /**
     * Creates picture share action from picture descriptor
     * 
     * @param settings
     *            Obtain initial settings from
     * @param sender
     *            Sender of the picture
     * @param description
     *            Picture description
     * @return new share of the picture
     */
    public static final PictureEvent fromDescriptor(YimSettings settings, YimUserUid sender, com.zalrelix.eim.service.yim.PictureShare description) throws ProtocolException2 {
        // Only TYPE_ONE is allowed because the URL is derived from the descriptor's uid. Any other
        // type raises IllegalArgumentException rather than ProtocolException2.
        if (description.getShareType() != TYPE_ONE) {
            throw new IllegalArgumentException("Invalid descriptor: " + description);
        }

        // buildAvatarUrl throws NullPointerException if the descriptor has no uid.
        URL url = buildAvatarUrl(settings, description.getUid());

        return new PictureEvent(sender, url, description);
    }

    /* package */static final PictureEvent parse(IncomingPacket packet, YimUidFactory keyFactory, YimSettings settings) throws ProtocolException2 {
        ServiceCode action = packet.getAction();
        Enumeration<Pair> pairs = packet.getPairs();

        // Uid's
        String strRecipient = null;
        String strSender = null;
        // Starts at the factory minimum and is replaced by key 241 when present; only the sender
        // uid uses it.
        int version = keyFactory.getMinAttempt();

        // Packet data
        int code = UNSET;
        URL url = null;
        Date dateExpire = null;
        String filename = null;

        int shareType = UNSET;
        String uid = null;
        String checksum = null;

        // AVATAR_INFO fields
        int avatarInfoMode = NOT_SET;

        // Temp variables
        Pair pair;
        String strUrl;
        long asLong;

        while (pairs.hasMoreElements()) {
            pair = pairs.nextElement();

            switch (pair.getKey()) {
                // Uid's
                case 4:
                    strSender = pair.getValue();
                    break;
                case 5:
                    strRecipient = pair.getValue();
                    break;
                case 241:
                    version = pair.getIntValueOr(version);
                    break;

                // First packet data
                case 13:
                    // An unreadable code becomes 0, which the PICTURE branch also rejects.
                    code = pair.getIntValueOr(0);
                    break;
                case 20:
                    strUrl = pair.getValue();

                    try {
                        // A malformed URL aborts the whole parse. For AVATAR packets that carry a
                        // uid, this URL is later replaced by the one built from settings.
                        url = new URL(strUrl);
                    } catch (Exception e) {
                        if (logParseEnabled) {
                            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Cannot get picture URL from " + strUrl + ": " + e);
                        }

                        throw new ProtocolException2("Invalid picture URL: " + strUrl + ": ", e);
                    }
                    break;
                case 27:
                    filename = pair.getValue();
                    break;

                case 197:
                    uid = pair.getValue();
                    break;
                case 206:
                // Both keys write the same share type, so whichever appears last in the packet
                // wins.
                case 213:
                    shareType = pair.getIntValueOr(UNSET);
                    break;
                case 192:
                    checksum = pair.getValue();
                    break;
                case 38:
                    // The value is read as milliseconds since the epoch; an unreadable value gives
                    // 0, which is the epoch itself. The result is then passed through the date
                    // manager's local conversion.
                    asLong = pair.getLongValueOr(0L);
                    dateExpire = new Date(asLong);
                    dateExpire = EIMManagerDate.getInstance().getLocal(dateExpire);
                    break;

                // Avatar fields
                case 198:
                    // An unreadable mode becomes MODE_NONE, which forces share type 0 below.
                    avatarInfoMode = pair.getIntValueOr(MODE_NONE);
                    break;

                default:
                    if (logUnusedEnabled) {
                        logUnused(packet.getAction(), pair);
                    }
                    break;
            }
        }

        // Translate action type to event
        EventType type;

        // The action, not the pair keys alone, decides the event type. UNKNOWN passes accepts but
        // is not handled here and reaches the default branch.
        switch (action) {
            case PICTURE: {
                // TYPE_ONE means image is fetched over http, TYPE_TWO means it will be received
                // via message queue

                switch (code) {
                    case 1: // Picture request IN
                        type = EventType.PictureOwnerRequest;
                        break;
                    case 2: // Picture provide IN
                        type = EventType.PictureUserUpdate;
                        break;
                    default:
                        throw new ProtocolException2("Unknown picture event type: " + code);
                }

                // PICTURE packets without key 206 or 213 default to delivery through the message
                // queue.
                if (shareType == UNSET) {
                    shareType = TYPE_TWO;
                }
            }
                break;

            case AVATAR: {
                // MODE_NONE forces share type 0 whatever keys 206/213 said, and MODE_SET requires
                // a uid. A missing or other mode infers the type from the uid: with a uid it is
                // TYPE_ONE, without one it is 0.
                switch (avatarInfoMode) {
                    case MODE_NONE:
                        shareType = 0;
                        break;

                    case MODE_SET:
                        shareType = TYPE_ONE;
                        if (null == uid) {
                            throw new ProtocolException2("Unknown avatar uid");
                        }
                        break;

                    default: {
                        shareType = (null == uid) ? 0 : TYPE_ONE;
                    }
                }

                // A known uid always rebuilds the URL from settings, overriding any key 20 value.
                if (null != uid) {
                    url = buildAvatarUrl(settings, uid);
                }

                // Without key 4 the recipient is taken as the sender, and the event is classed as
                // the owner's own avatar change.
                if (null == strSender) {
                    strSender = strRecipient;
                    type = EventType.PictureOwnerUpdate;
                } else {
                    type = EventType.PictureUserUpdate;
                }
            }
                break;

            case PICTURE_UPDATE: {
                type = EventType.PictureUserUpdate;
            }
                break;

            case PICTURE_STATUS: {
                // The sender falls back to the recipient as in AVATAR, but the event type stays
                // PictureStatusUpdate either way.
                if (null == strSender) {
                    strSender = strRecipient;
                }

                type = EventType.PictureStatusUpdate;
            }
                break;

            case PICTURE_UPLOAD: {
                // Uploads are always the owner's own picture, so any key 4 sender is discarded and
                // the share type is forced to TYPE_TWO.
                shareType = TYPE_TWO;
                type = EventType.PictureOwnerUpdate;
                strSender = strRecipient;
            }
                break;

            default: {
                // This is IllegalArgumentException, not ProtocolException2, so callers that catch
                // only protocol errors will not catch it.
                throw new IllegalArgumentException("Unsupported action: " + action);
            }
        }

        // Checks every share type reaching this point, including the 0 set for avatars without a
        // uid; whether 0 passes depends on isValidShareType.
        if (false == com.zalrelix.eim.service.yim.PictureShare.isValidShareType(shareType)) {
            throw new ProtocolException2("Receive invalid type picture share: " + shareType);
        }

        com.zalrelix.eim.service.yim.PictureShare share = new com.zalrelix.eim.service.yim.PictureShare(shareType, checksum, uid);

        YimUserUid sender = keyFactory.createUidWithProtocol(strSender, version);
        // Recipient is optional: tryCreateUid is given null as its second argument.
        YimUserUid recipient = keyFactory.tryCreateUid(strRecipient, (YimUserUid) null);

        return new PictureEvent(type, packet, sender, recipient, url, filename, dateExpire, share);
    }

    /* From class ParsedPacket */
    @Override
    boolean accepts(ServiceCode action) {
        // UNKNOWN is listed here as well as the five picture-related actions.
        return (ServiceCode.UNKNOWN == action || ServiceCode.PICTURE == action || ServiceCode.PICTURE_UPLOAD == action || ServiceCode.PICTURE_UPDATE == action
                || ServiceCode.AVATAR == action || ServiceCode.PICTURE_STATUS == action);
    }

    public URL getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public YimUserUid getSender() {
        return sender;
    }

    public YimUserUid getRecipient() {
        return recipient;
    }

    /**
     * Returns the descriptor's share type, not the EventType.
     */
    public int getType() {
        return descriptor.getShareType();
    }

    public com.zalrelix.eim.service.yim.PictureShare getDescriptor() {
        return descriptor;
    }

    public EIMChecksum getChecksum() {
        return descriptor.getChecksum();
    }

    /**
     * The descriptor's uid is exposed as the description, and setDescription replaces that same
     * uid.
     */
    public String getDescription() {
        return descriptor.getUid();
    }

    public void setChecksum(EIMChecksum checksum) {
        // PictureShare is rebuilt instead of changed in place, keeping the share type and uid and
        // swapping only the checksum.
        descriptor = new com.zalrelix.eim.service.yim.PictureShare(descriptor.getShareType(), checksum, descriptor.getUid());
    }

    public void setDescription(String description) {
        descriptor = new com.zalrelix.eim.service.yim.PictureShare(descriptor.getShareType(), descriptor.getChecksum(), description);
    }

    public void mergeDescriptor(com.zalrelix.eim.service.yim.PictureShare descriptorNew) {
        // The merged result replaces the current descriptor; the argument itself is not stored.
        descriptor = descriptor.merge(descriptorNew);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Date getDateExpire() {
        return dateExpire;
    }

    /* From class Object */

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());

        buf.append("\nurl='");
        buf.append(url);
        buf.append("'\ndescriptor=");
        buf.append(descriptor);
        buf.append(", sender=");
        buf.append(sender);
        buf.append(", recipient=");
        buf.append(recipient);
        buf.append(", filename=");
        buf.append(filename);
        buf.append(", dateExpire=");
        buf.append(dateExpire);

        return buf.toString();
    }

    /**
     * Gets avatar picture url for user with uid from service
     * 
     * @param settings
     *            Settings to be taken from
     * @param uid
     *            uid to get url for
     * @return Avatar url for this uid
     */
    private static final URL buildAvatarUrl(YimSettings settings, String uid) throws ProtocolException2 {
        if (null == uid) {
            // Fails fast with a named NullPointerException instead of formatting a URL around a
            // null uid.
            throw new NullPointerException("uidAvatar");
        }

        // The pattern comes from the EIMYimUrlAvatar setting. MessageFormat fills argument 0 with
        // the uid and argument 1 with the app version string; single quotes in the pattern act as
        // quoting.
        String url = MessageFormat.format(settings.getString("EIMYimUrlAvatar"), uid,
                settings.getString("EIMYimVersionAppStr"));

        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A formatted string that is not a valid URL is reported as a protocol error.
            throw new ProtocolException2(e);
        }
    }
}
