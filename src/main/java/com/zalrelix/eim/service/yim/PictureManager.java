/*
 * Handles picture sharing (avatar or picture) for one session. It tracks the owner's own share,
 * URL and pending upload, downloads pictures that events point to, uploads the owner's picture and
 * sends status and checksum packets. Incoming packets first pass through attachShare, which merges
 * the sender's known share into them. The share comes from ownerState for the owner and from
 * userDirectory for others. The packet is then either delivered to callback directly or downloaded
 * on a task handed to listener.onEvent and delivered afterwards. An upload leaves its data in
 * ownerState until the server's owner update arrives. handleOwnerPictureUpdate then reuses that
 * data instead of downloading it. setOwnerShare must run before any path that copies or reads the
 * owner's share.
 */
package com.zalrelix.eim.service.yim;

import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.picture.EIMJavaImageUtil;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.service.packet.EventType;
import com.zalrelix.eim.service.packet.OutgoingPacket;
import com.zalrelix.eim.service.packet.PacketFactory;
import com.zalrelix.eim.service.packet.ParsedPacket;
import com.zalrelix.eim.service.packet.PictureChecksumPacket;
import com.zalrelix.eim.service.packet.PictureEvent;
import com.zalrelix.eim.util.EIMChecksum;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

final class PictureManager extends BaseYimSession {
    /**
     * Read once from the "YimSupportPicture" logger tag, default true. When false, the entry
     * points that check it return without doing anything.
     */
    private static final boolean pictureSupportEnabled;
    /**
     * Read from the "YimLogPicture" tag, default false. It only decides whether trace messages are
     * written.
     */
    static final boolean pictureLogEnabled;
    private static final boolean pictureUploadFlag = false;
    /**
     * Supplies the known share of users other than the owner. A null result means the user is
     * unknown and the packet is dropped.
     */
    private final ContactStore userDirectory;
    private final IEIMCaps caps;
    /**
     * Shared by this object's methods and its background tasks. Its methods lock on the object
     * itself, and uploadPicture locks the same monitor for its check-then-set.
     */
    private final PictureManager.OwnerPictureState ownerState;

    PictureManager(YimUidFactory uidFactory, YimSettings settings, RequestQueue requestQueue, YimEventListener eventListener, YimPacketListener packetListener, AbstractConnection abstractConnection, PacketFactory packetFactory, ContactStore userDirectory, IEIMCaps caps) {
        super(uidFactory, settings, requestQueue, eventListener, packetListener, abstractConnection, packetFactory);
        this.caps = caps;
        this.userDirectory = userDirectory;
        this.ownerState = new PictureManager.OwnerPictureState();
    }

    /**
     * Adds a connection check to the base validation. The IllegalStateException it throws
     * propagates out of every caller, including background tasks.
     */
    @Override
    protected void validateCookies() throws IllegalStateException {
        super.validateCookies();
        if(false == this.context.isConnected()) {
            throw new IllegalStateException("Service is not connected");
        }
    }

    /**
     * Queues a task that downloads the event's URL, attaches the bytes (and a computed checksum if
     * needed) to the event and passes it to callback. Without a URL it only logs. The connectivity
     * check happens here, before queuing, and is not repeated inside the task.
     */
    private final void downloadPicture(final PictureEvent event) {
        if(false == pictureSupportEnabled) {
            return;
        }
        this.validateCookies();
        final URL url = event.getUrl();
        if(null == url) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PICT, "URL is not provided for picture download " + event, false);
            return;
        }

        if (pictureLogEnabled) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Request picture download: " + event.getSender() + ": " + url);
        }

        YimEventTask task = new YimEventTask() {
            public void run() {
                byte[] data = null;
                YimUserUid sender = event.getSender();

                try {
                    if (PictureManager.pictureLogEnabled) {
                        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "-> Start picture download: " + sender + ": " + url);
                    }

                    // On an I/O or codec failure, data stays null, so nothing below runs and the
                    // callback is never told about this event.
                    data = PictureManager.this.session.getConnection().download(url, null);
                } catch (IOException e) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, e);
                } catch (ProtocolCodecException e) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, e);
                }

                if (null != data) {
                    PictureShare descriptor = event.getDescriptor();
                    // Checksums are handled only for share type 2 (PICTURE). A mismatch is logged
                    // but the data is still delivered.
                    if (descriptor.getShareType() == 2) {
                        EIMChecksum expected = descriptor.getChecksum();
                        EIMChecksum actual = PictureManager.this.computeChecksum(data, sender);
                        if (null != expected) {
                            if (false == actual.equals(expected) && PictureManager.pictureLogEnabled) {
                                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PICT, "Expected checksum " + expected + " differs from real " + actual);
                            }
                        } else {
                            if (PictureManager.pictureLogEnabled) {
                                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PICT, "No checksum in event: " + event);
                            }

                            // With no checksum from the server, the locally computed one is stored
                            // into the event. The descriptor is then re-read so the log line below
                            // shows it.
                            event.setChecksum(actual);
                            descriptor = event.getDescriptor();
                        }
                    }

                    event.setData(data);
                    if (PictureManager.pictureLogEnabled) {
                        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, DbgEx.toString("<- Finish picture download: " + event.getSender() + ", descriptor=" + descriptor + ", url=" + url + " ...", data, 0, 64, 0, true));
                    }

                    // For the owner's own update, the state and URL are recorded and the checksum,
                    // if any, is sent before the callback runs.
                    if (event.getEventType() == EventType.PictureOwnerUpdate) {
                        PictureManager.this.ownerState.setShare(event.getDescriptor(), url);
                        if (null != event.getChecksum()) {
                            PictureManager.this.sendOwnerChecksum(event.getChecksum());
                        }
                    }

                    // Callback exceptions are caught so they do not escape the queued task.
                    try {
                        PictureManager.this.callback.onPacket(event);
                    } catch (Throwable e) {
                        EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_EVENT, e);
                    }

                }
            }

            public String getId() {
                return this.toString() + String.valueOf(this.hashCode());
            }
        };
        this.listener.onEvent(task);
    }

    /**
     * Sends a status packet carrying the share type; uploadPicture(null) uses 0 (NO_SHARE). Send
     * failures are logged, not thrown.
     */
    private void requestOwnerChange(int shareType) {
        try {
            if (pictureLogEnabled) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, " Owner change picture ");
            }

            OutgoingPacket packet = this.handler.createPictureStatus(shareType);
            this.context.send(packet);
        } catch (IOException e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_IO_LOW, e);
        }

    }

    /**
     * Accepts only the owner's own PictureOwnerUpdate event that has a URL; any other event throws
     * IllegalArgumentException. After the share is merged, one of two paths runs. If an upload is
     * pending, the server's confirmation is completed from the uploaded data. Otherwise the normal
     * download path runs. Finally, a status packet is sent if the share type changed.
     */
    final void handleOwnerPictureUpdate(PictureEvent event) {
        if (false == pictureSupportEnabled) {
            return;
        }
        this.validateCookies();
        if(event.getEventType() != EventType.PictureOwnerUpdate) {
            throw new IllegalArgumentException("Invalid event type: " + event.getEventType());
        } else if(null == event.getUrl()) {
            throw new IllegalArgumentException("URL is not specified: " + event);
        } else if(false == event.getSender().equals(this.factory.getUid())) {
            throw new IllegalArgumentException("No owner event: " + event);
        } else if(false == this.attachShare(event)) {
            return;
        }

        // Captured before setShare or the download path changes ownerState, so the comparison at
        // the end uses the old type. It is -1 when no share was set, so the first update always
        // sends a status packet.
        int previousType = this.ownerState.getShareType();
        PictureData uploading = this.ownerState.getUploadingPicture();
        if(null != uploading) {
            // The server confirmed our own upload: reuse the uploaded data instead of downloading it again.
            if(2 != event.getType()) {
                throw new IllegalArgumentException("Invalid share type during uploading: " + event);
            }
            // The upload slot is cleared before the callback runs, so a new upload can start right
            // away.
            this.ownerState.setUploadingPicture((PictureData)null);
            event.setChecksum(uploading.getChecksum());
            event.setData(uploading.getData());
            this.ownerState.setShare(event.getDescriptor(), event.getUrl());

            try {
                this.callback.onPacket(event);
            } catch (Throwable e) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_EVENT, e);
            }

            // In this path the checksum is sent after the callback. In the download path it is
            // sent before the callback.
            this.sendOwnerChecksum(event.getChecksum());
        } else {
            this.handleDownloadEvent(event);
        }

        if(event.getType() != previousType) {
            this.requestOwnerChange(event.getType());
        }
    }

    /**
     * Avatar and picture types go to the asynchronous download. Any other type has its data
     * cleared and is delivered synchronously, and it updates the owner's share when the owner sent
     * it. Callback exceptions on the synchronous path are not caught here.
     */
    final void handleDownloadEvent(PictureEvent event) {
        if (false == pictureSupportEnabled) {
            return;
        }
        this.validateCookies();
        if (false == this.attachShare(event)) {
            return;
        }
        if (PictureShare.isAvatarOrPictureType(event.getType())) {
            this.downloadPicture(event);
        } else {
            event.setData((byte[]) null);
            if (this.factory.getUid().equals(event.getSender())) {
                this.ownerState.updateShare(event.getDescriptor());
            }

            this.callback.onPacket(event);
        }
    }

    /**
     * Replies to the event's sender with the owner's share type, URL and checksum, but only once
     * both URL and checksum are known. Reading the checksum requires the owner share to be set
     * already.
     */
    final void sendPictureInfo(PictureEvent event) {
        if (false == pictureSupportEnabled) {
            return;
        }

        this.validateCookies();
        if (null != this.ownerState.getUrl() && null != this.ownerState.getChecksum()) {
            try {
                OutgoingPacket packet = this.handler.createPicture(event.getSender(), this.ownerState.getShareType(), this.ownerState.getUrl(), this.ownerState.getChecksum());
                this.context.send(packet);
            } catch (IOException e) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, e);
            }
        } else {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, "Owner picture info is not init: " + this.ownerState);
        }

    }

    /**
     * Unlike the other handlers, this one does no support or connection check. It only merges the
     * sender's share and forwards the packet, dropping it if the sender is unknown.
     */
    void forwardEvent(PictureChecksumPacket packet) {
        if (false == this.attachShare(packet)) {
            return;
        }
        this.callback.onPacket(packet);
    }

    /**
     * Only valid while the owner's share type is PICTURE. It queues an HTTP post of an upload-info
     * request to the "EIMYimUrlPicture" URL, sending all session cookies; failures are logged.
     */
    private final void requestOwnerInfo() {
        if (false == pictureSupportEnabled) {
            return;
        }

        this.validateCookies();
        if (this.ownerState.getShareType() != PictureShare.PICTURE) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PICT, "Request picture info for owner in invalid share type: " + this.ownerState);
            return;
        }

        YimEventTask task = new YimEventTask() {

            public void run() {
                OutgoingPacket packet = PictureManager.this.handler.createPictureUpload();
                if (PictureManager.pictureLogEnabled) {
                    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Request picture info of owner \'" + PictureManager.this.factory.getUid() + '\'');
                }

                AbstractYimConnection yimConnection = PictureManager.this.session.getConnection();

                try {
                    yimConnection.post(PictureManager.this.connection.getString("EIMYimUrlPicture"), PictureManager.this.cookies, packet, null);
                } catch (IOException e) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, e);
                } catch (ProtocolCodecException e) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, e);
                }

            }

            public String getId() {
                return this.toString() + String.valueOf(this.hashCode());
            }
        };
        this.listener.onEvent(task);
    }

    /**
     * For an AVATAR share with a uid, the picture is downloaded straight from the share. Anything
     * else goes through requestPictureOf. For example, AVATAR with uid "a1" downloads, while
     * AVATAR with a null uid or PICTURE sends a request. The owner's branch copies ownerState's
     * share, so it needs setOwnerShare first.
     */
    final void requestPicture(YimUserUid user) throws IOException {
        if (false == pictureSupportEnabled) {
            return;
        }

        this.validateCookies();
        PictureShare share;
        if (user.equals(this.factory.getUid())) {
            share = this.ownerState.copyShare();
        } else {
            share = this.userDirectory.getStatus(user);
            if (null == share) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PICT, "Cannot find user " + user);
                return;
            }
        }

        if (share.getShareType() == PictureShare.AVATAR && null != share.getUid()) {
            this.sendPictureEvent(user, share);
        } else {
            this.requestPictureOf(user);
        }

    }

    /**
     * The owner is handled by the HTTP post in requestOwnerInfo. Other users get a share packet
     * sent over the connection, and send failures propagate as IOException.
     */
    private final void requestPictureOf(User user) throws IOException {
        if (false == pictureSupportEnabled) {
            return;
        }

        this.validateCookies();
        if (user.equals(this.factory.getUid())) {
            this.requestOwnerInfo();
        } else {
            if (pictureLogEnabled) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Request picture of " + user);
            }

            OutgoingPacket packet = this.handler.createPictureShare(user);
            this.context.send(packet);
        }
    }

    /**
     * Builds a download event from the share and starts the download. If building the event fails,
     * the error is only logged.
     */
    private final void sendPictureEvent(YimUserUid user, PictureShare share) {
        try {
            this.downloadPicture(PictureEvent.fromDescriptor(this.connection, user, share));
        } catch (ProtocolException2 e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PICT, e);
        }

    }

    /**
     * A null picture switches the owner to NO_SHARE. Otherwise it reserves the single upload slot,
     * and a second call while the slot is taken is logged and dropped. The slot is cleared if
     * encoding or the post fails. After a successful post it stays set until
     * handleOwnerPictureUpdate consumes the server's confirmation.
     */
    final void uploadPicture(final PictureData picture) throws IOException {
        if (false == pictureSupportEnabled) {
            return;
        }
        this.validateCookies();
        if (null == picture) {
            this.requestOwnerChange(0);
        } else {
            // Holding ownerState's own monitor makes the test and the set one atomic step with
            // respect to its synchronized methods.
            synchronized (this.ownerState) {
                if (null != this.ownerState.getUploadingPicture()) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PICT, "Picture is still uploading or there is no confirmation from server: " + this.ownerState);
                    return;
                }
                this.ownerState.setUploadingPicture(picture);
            }
            YimEventTask task = new YimEventTask() {

                public void run() {
                    PictureData encoded;
                    try {
                        PictureManager.this.validateCookies();
                        // A RuntimeException here, such as a lost connection or an unsupported
                        // format, frees the upload slot and is rethrown out of the task.
                        encoded = PictureManager.this.reencodePicture(picture);
                    } catch (RuntimeException e) {
                        PictureManager.this.ownerState.setUploadingPicture((PictureData) null);
                        throw e;
                    }
                    byte[] data = encoded.getData();
                    EIMChecksum checksum = encoded.getChecksum();
                    // The file name is the checksum string with an extension chosen by the picture
                    // type.
                    String fileName = encoded.getType().addExtensionPrefer(checksum.getChecksum());
                    if (PictureManager.pictureLogEnabled) {
                        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "-> Start Upload picture " + fileName + " size=" + data.length + " checksum=" + checksum);
                    }

                    // The original picture is replaced by the re-encoded one, so the later
                    // confirmation hands out the bytes and checksum that were actually sent.
                    PictureManager.this.ownerState.setUploadingPicture(encoded);

                    try {
                        OutgoingPacket packet = PictureManager.this.handler.createPictureUploadRequest(fileName, data);
                        AbstractYimConnection yimConnection = PictureManager.this.session.getConnection();
                        Collection uploadCookies = new ArrayList(2);

                        // Only the "T" and "Y" cookies are sent with the upload.
                        for (Cookie cookie : (Collection<Cookie>) PictureManager.this.cookies) {
                            if (!cookie.getName().equals("T") && !cookie.getName().equals("Y")) {
                                continue;
                            }
                            uploadCookies.add(cookie);
                        }

                        String referer = PictureManager.this.connection.getOptionalString("EIMYimHttpReferer");
                        // The Referer header is sent only when the option is set and non-empty.
                        NameValuePair refererHeader = null != referer && referer.length() > 0 ? new NameValuePair("Referer", referer) : null;
                        yimConnection.post(PictureManager.this.connection.getString("EIMYimUrlPicture"), uploadCookies, packet, refererHeader);
                        if (PictureManager.pictureLogEnabled) {
                            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "<- End Upload picture " + fileName + " size=" + data.length + " checksum=" + checksum);
                        }
                    } catch (Throwable e) {
                        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, "Fail to upload avatar " + PictureManager.this.factory.getUid() + "; checksum=" + checksum, e);
                        PictureManager.this.ownerState.setUploadingPicture((PictureData) null);
                    }
                }

                public String getId() {
                    return this.toString() + String.valueOf(this.hashCode());
                }
            };
            this.listener.onEvent(task);
        }
    }

    /**
     * Sends the owner's checksum value in a request packet. I/O failures are logged.
     */
    private void sendOwnerChecksum(EIMChecksum checksum) {
        if (false == pictureSupportEnabled) {
            return;
        }
        this.validateCookies();

        try {
            if (pictureLogEnabled) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Send owner picture checksum: " + checksum);
            }

            OutgoingPacket packet = this.handler.createPictureChecksumRequest(checksum.getChecksum());
            this.context.send(packet);
        } catch (IOException e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_IO_LOW, e);
        }

    }

    /**
     * Does nothing when the caps report automatic update notification. The packet's flag says
     * whether a checksum was given.
     */
    void notifyPictureUpdate(User user, EIMChecksum checksum) {
        if (false == pictureSupportEnabled) {
            return;
        }
        this.validateCookies();

        try {
            if (caps.isSupported(IEIMCaps.Cap.PictureUpdateAutoNotify)) {
                return;
            }
            OutgoingPacket packet = this.handler.createPictureUpdate(user, null != checksum);
            this.context.send(packet);
        } catch (IOException e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_IO_LOW, e);
        }

    }

    /**
     * Expects either a PictureChecksumPacket or a PictureEvent; any other ParsedPacket fails the
     * cast. The owner's share is taken as a copy of ownerState's share. Returns false when a
     * non-owner sender is unknown, and callers then drop the packet.
     */
    private boolean attachShare(ParsedPacket packet) {
        User sender;
        if(packet instanceof PictureChecksumPacket) {
            sender = ((PictureChecksumPacket)packet).getSender();
        } else {
            sender = ((PictureEvent)packet).getSender();
        }

        PictureShare share;
        if(sender.equals(this.factory.getUid())) {
            share = this.ownerState.copyShare();
        } else {
            share = this.userDirectory.getStatus(sender);
            if(null == share) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PICT, "Cannot find user " + sender);
                return false;
            }
        }

        if(packet instanceof PictureChecksumPacket) {
            ((PictureChecksumPacket)packet).updateDescriptor(share);
        } else {
            ((PictureEvent)packet).mergeDescriptor(share);
        }
        return true;
    }

    /**
     * Handles a share notification that carries no data yet; an event with data throws. After the
     * share is merged, the action depends on the type. AVATAR downloads when getDescription is
     * present. PICTURE requests other users' pictures and ignores the owner's own. NO_SHARE
     * updates the owner's state if needed and delivers the event. Any other type throws
     * IllegalStateException.
     */
    void dispatchShareEvent(PictureEvent event) {
        if (false == pictureSupportEnabled) {
            return;
        }

        this.validateCookies();
        if (null != event.getData()) {
            throw new IllegalArgumentException("Invalid event " + event);
        } else if (false == this.attachShare(event)) {
            return;
        }
        YimUserUid sender = event.getSender();
        int type = event.getType();
        switch (type) {
            case PictureShare.AVATAR: {
                if (pictureLogEnabled) {
                    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Notification for avatar type: " + event);
                }

                if (null != event.getDescription()) {
                    this.sendPictureEvent(sender, event.getDescriptor());
                } else if (pictureLogEnabled) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PICT, "No avatar uid for " + sender);
                }
                break;
            }
            case PictureShare.PICTURE: {
                if (false == sender.equals(this.factory.getUid())) {
                    try {
                        this.requestPictureOf(sender);
                    } catch (IOException e) {
                        EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_IO_LOW, e);
                    }
                }
                break;
            }
            case PictureShare.NO_SHARE: {
                if (sender.equals(this.factory.getUid())) {
                    this.ownerState.updateShare(event.getDescriptor());
                }
                this.callback.onPacket(event);
                break;
            }
            default: {
                throw new IllegalStateException("Invalid share type: " + type);
            }

        }
    }

    /**
     * initShare throws if the owner share was already set, so this can succeed only once. For
     * avatar or picture shares, the owner's own picture is requested 500 ms later. Exceptions in
     * that task are logged rather than propagated.
     */
    void setOwnerShare(final PictureShare share) {
        if (false == pictureSupportEnabled) {
            return;
        }
        this.ownerState.initShare(share);
        if (true == this.ownerState.isAvatarOrPicture()) {
            // Fetch the owner's own picture shortly after the share is known.
            TimerTask task;
            task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        PictureManager.this.requestPicture(PictureManager.this.factory.getUid());
                    } catch (IOException e) {
                        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PICT, e);
                    } catch (Throwable e) {
                        EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PICT, e);
                    }
                }
            };

            // A new daemon timer is created per call, so it never keeps the JVM alive.
            Timer timer = new Timer("YIM Requestor", true);
            timer.schedule(task, 500l);
        }

    }

    /**
     * Hashes the bytes together with the owner's username and wraps the decimal result as a type-0
     * checksum. Uploads and downloads both compute it this way, so they can be compared.
     */
    private EIMChecksum computeChecksum(byte[] data, YimUserUid owner) {
        long modCheckSum = EIMChecksum.calculateHash(data, owner.getUsername());
        EIMChecksum checksum = new EIMChecksum(0, String.valueOf(modCheckSum));
        if(pictureLogEnabled) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Calculate picture checksum " + checksum + " for user " + owner);
        }
        return checksum;
    }

    private final void emptyHandler(byte[] data, String first, String second) {
    }

    /**
     * An UNKNOWN type is treated as PNG, and a format the caps do not support throws
     * IllegalArgumentException. When "EIMYimPictReencodePref" is on, the image is decoded and
     * converted if it is not already the target size and TYPE_INT_RGB. Any failure keeps the
     * original bytes. The checksum is always computed over the bytes finally returned.
     */
    private PictureData reencodePicture(PictureData picture) {
        EIMTypePicture type = picture.getType();
        if (EIMTypePicture.UNKNOWN == type) {
            type = EIMTypePicture.PNG;
        }
        if(false == this.caps.isSupportedPictureFormat(type)) {
            throw new IllegalArgumentException("Unsupported picture format: " + type);
        }

        byte[] data = picture.getData();
        if(this.connection.getBoolean("EIMYimPictReencodePref")) {
            try {
                BufferedImage image = EIMJavaImageUtil.decompressImage(picture.getData(), type.getFormat());
                Dimension pictureSize = this.caps.getPictureSize(2);
                // Type 1 is BufferedImage.TYPE_INT_RGB, the type conversion produces. For example,
                // if the caps gave 96x96, a 200x150 RGB image or a 96x96 ARGB image would both be
                // converted.
                if(image.getType() != 1 || pictureSize.width != image.getWidth() || pictureSize.height != image.getHeight()) {
                    if(pictureLogEnabled) {
                        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, new StringBuilder().append("! Reencode picture ").append(image).append(" to ").append(pictureSize.width).append('x').append(pictureSize.height).append(' ').append(1).toString());
                    }
                    BufferedImage converted = EIMJavaImageUtil.convertImage(image, pictureSize.width, pictureSize.height, BufferedImage.TYPE_INT_RGB);
                    data = EIMJavaImageUtil.compress(converted, type.getFormat());
                }
            } catch (Exception e) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.YIM_PICT, e);
            }
        }
        EIMChecksum checksum = this.computeChecksum(data, this.factory.getUid());
        return new PictureData(type, data, checksum, this.caps);
    }

    /**
     * Returns -1 until setOwnerShare has run.
     */
    public int getOwnerShareType() {
        return this.ownerState.getShareType();
    }

    static {
        // The tags are read once at class initialization. Changing them later does not affect
        // these fields.
        pictureSupportEnabled = EIMLogger.getLogger().getTag("YimSupportPicture", true);
        pictureLogEnabled = EIMLogger.getLogger().getTag("YimLogPicture", false);
    }

    /**
     * Holds the owner's share, the URL of the owner's picture and the pending upload. Every method
     * except toString is synchronized. share stays null until initShare.
     */
    private static final class OwnerPictureState {
        private PictureShare share;
        private URL url;
        private PictureData uploadingPicture = null;

        public OwnerPictureState() {
        }

        synchronized void setUploadingPicture(PictureData picture) {
            this.uploadingPicture = picture;
        }

        /**
         * Allowed only once. A second call throws IllegalStateException.
         */
        synchronized void initShare(PictureShare newShare) {
            if (null != this.share) {
                throw new IllegalStateException("Picture data already init: " + this);
            } else {
                this.updateShare(newShare);
            }
        }

        /**
         * Keeps the new share's type. Its checksum and uid win when non-null, and missing ones are
         * taken from the old share. For example, old (PICTURE, c1, u1) plus new (NO_SHARE, null,
         * null) gives (NO_SHARE, c1, u1).
         */
        synchronized void updateShare(PictureShare newShare) {
            PictureShare merged = newShare.merge(this.share);
            if (PictureManager.pictureLogEnabled) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PICT, "Update owner picture data: \n\tOLD: " + this.share + "\n\tNEW: " + merged);
            }

            this.share = merged;
        }

        synchronized void setShare(PictureShare newShare, URL newUrl) {
            this.updateShare(newShare);
            this.url = newUrl;
        }

        /**
         * -1 stands for "no share yet", which no valid share type uses.
         */
        public synchronized int getShareType() {
            return null != this.share ? this.share.getShareType() : -1;
        }

        public synchronized boolean isAvatarOrPicture() {
            return null != this.share && this.share.isAvatarOrPicture();
        }

        public synchronized URL getUrl() {
            return this.url;
        }

        /**
         * This and copyShare dereference share directly, so both need initShare to have run.
         */
        public synchronized EIMChecksum getChecksum() {
            return this.share.getChecksum();
        }

        public synchronized PictureShare copyShare() {
            return this.share.clone();
        }

        public synchronized PictureData getUploadingPicture() {
            return this.uploadingPicture;
        }

        /**
         * Not synchronized; it is only used for log text.
         */
        public String toString() {
            return this.share + ", url=" + this.url + ", pictureUploading=" + this.uploadingPicture;
        }
    }
}
