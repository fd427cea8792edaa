/*
 * Turns buddy-message packets into model events and replies; ProtocolSession routes these packets
 * here under the "bm" type and holds them back until its contact list is initialized. handle wraps
 * the incoming protocol message as an InstantMessageResponse, reads its message type and passes it
 * to one private method per type, while unknown types are only traced. Text, typing, status and
 * mood messages become events handed to owner.sendMessage. Media and file-transfer messages are
 * answered with media-response packets built by the owner's packet factory and sent through
 * sendPacket. Every handler reads the sender uid from the response's flags field.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.UserNotice;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.service.protocol.InstantMessageResponse;
import com.zalrelix.eim.service.protocol.MessageType;
import com.zalrelix.eim.service.protocol.Packet;

import java.util.List;
import java.util.Map;

class BuddyHandler extends CommandHandler {

    BuddyHandler(ProtocolSession s) {
        super(s);
    }

    @Override
    void handle(com.zalrelix.eim.service.protocol.Message o) throws ServiceException {

        // An already typed response is reused; any other message is wrapped so the type, text and
        // flags accessors below are available.
        final InstantMessageResponse ims;
        if (o instanceof InstantMessageResponse) {
            ims = (InstantMessageResponse)o;
        }
        else {
            ims = new InstantMessageResponse(o);
        }

        MessageType t = ims.getMessageType();

        if (t == MessageType.INSTANT_MESSAGE) {
            handleInstantMessage(ims);
        }
        else if (t == MessageType.ACTION_MESSAGE) {
            handleActionMessage(ims);
        }
        else if (t == MessageType.STATUS_MESSAGE) {
            handleStatusMessage(ims);
        }
        else if (t == MessageType.MOOD_MESSAGE) {
            handleMoodMessage(ims);
        }
        else if (t == MessageType.MEDIA_MESSAGE) {
            handleMediaMessage(ims);
        }
        else if (t == MessageType.FT_MESSAGE) {
            handleFileTransferMessage(ims);
        }
        else {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS, "Buddy message received: " + o);
        }
    }

    private void handleInstantMessage(InstantMessageResponse ims) {
        // The text is passed on unchanged with the "plain" content type, so no markup is
        // interpreted here.
        Message mes = new Message(ims.getMessageText(), "plain");

        MessageEvent e = new MessageEvent(mes, MsModelFactory.getInstance().createUsername(ims.getFlags()));

        owner.sendMessage(e);
    }

    /**
     * Only the exact texts "%typing%" and "%stoptyping%" among those starting with "%" count, and
     * any text starting with the zap prefix maps to 3; for example "%typed%" leaves type at 0.
     * Texts that leave type at 0, and null texts, send no UserNotice.
     */
    private void handleActionMessage(InstantMessageResponse ims) {
        // 0 = none, 1 = typing, 2 = stopped typing, 3 = zap
        int type = 0;
        User u = MsModelFactory.getInstance().createUsername(ims.getFlags());
        String txt = ims.getMessageText();

        if (txt != null) {
            if (txt.startsWith("%")) {
                if ("%typing%".equals(txt)) {
                    type = 1;
                }
                if ("%stoptyping%".equals(txt)) {
                    type = 2;
                }
            }
            else if (txt.startsWith("!!!ZAP_SEND!!!=RTE_BTN_ZAPS_")) {
                type = 3;
            }

            if (type > 0) {
                UserNotice un = new UserNotice(type, u);
                owner.sendMessage(un);
            }
        }
    }

    private void handleStatusMessage(InstantMessageResponse ims) {

        User u = MsModelFactory.getInstance().createUsername(ims.getFlags());

        // The text is pipe-separated key/value pairs, and a leading "|" yields an empty first
        // element, which is why the loop starts at index 1. For example "|s|5|ss|Away" gives ["",
        // "s", "5", "ss", "Away"], so key "s" at index 1 yields 5 and then AWAY.
        String[] strings = ims.getMessageText().split("\\|");

        int value = 0;

        // Senders without an entry in the contact store are ignored, so no status event is
        // produced for them.
        ContactEntry c = owner.getContactStore().getEntry(u);
        if (c != null) {
            PresenceStatus old = c.getStates();

            // The last "s" key wins; if none is present value stays 0, which maps to OFFLINE.
            for (int i = 1; i < strings.length; i += 2) {
                if (("s".equals(strings[i]))) {
                    value = Integer.parseInt(strings[i + 1]);
                }
            }

            // Only the state changes and the contact's previous status message is kept; a value
            // other than 0, 1, 2 or 5 makes toState throw IllegalArgumentException out of handle.
            UserStatus event = new UserStatus(u, new PresenceStatus(toState(value), old.getMessage()));

            owner.sendMessage(event);
        }
    }

    private void handleMoodMessage(InstantMessageResponse ims) throws ServiceException {
        List l;
        String uid = ims.getFlags();
        User u = MsModelFactory.getInstance().createUsername(uid);
        String txt;

        // Each parsed map overwrites txt, so the last map decides, and a last map without
        // "StatusText" leaves txt null.
        l = com.zalrelix.eim.service.protocol.Message.parseMessages(ims.getMessageText());

        txt = null;

        for (int i = 0; i < l.size(); i++) {
            Map m = (Map)l.get(i);
            txt = (String)m.get("StatusText");
        }

        if (txt != null) {
            txt = StringCodecUtil.unescapeXml(txt);
        }

        // A mood from the logged-in user updates the owner's own status rather than a contact's;
        // in both branches the existing state is kept and only the message is replaced, with null
        // text giving a null message.
        if (uid.equals(owner.getUserName())) {
            PresenceStatus old = owner.getContactStore().getContactListInfo();
            OwnerStatusEvent evt = new OwnerStatusEvent(new PresenceStatus(old.getState(), txt == null ? null : new Message(txt, "plain")));
            owner.sendMessage(evt);
        }
        else {
            ContactEntry c = owner.getContactStore().getEntry(u);
            if (c != null) {
                PresenceStatus old = c.getStates();
                UserStatus event = new UserStatus(u, new PresenceStatus(old.getState(), txt == null ? null : new Message(txt, "plain")));
                owner.sendMessage(event);
            }
        }

    }

    private void handleMediaMessage(InstantMessageResponse ims) throws ServiceException {
        Map m;
        List l;
        String cmdtype;
        String reqid;
        String tid;

        String uid = ims.getFlags();
        MsModelFactory.getInstance().createUsername(uid);

        // The payload is split on "&". Each map without an "accept" key is answered with a media
        // response built from its reqid and filename with the flag set to true, while maps
        // carrying "accept" get no reply.
        l = com.zalrelix.eim.service.protocol.Message.parseMessagesWith(ims.getMessageText(), "&");

        for (int i = 0; i < l.size(); i++) {
            m = (Map)l.get(i);

            cmdtype = (String)m.get("cmdtype");
            reqid = (String)m.get("reqid");
            String contentType = (String)m.get("contenttype");
            String filename = (String)m.get("filename");

            Packet p;
            tid = (String)m.get("accept");
            if (tid == null) {

                p = owner.getPacketFactory().createMediaResponse(uid, reqid, filename, true);

                owner.sendPacket(p);
            }
        }

        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS, "Media received: " + ims);
    }

    private void handleFileTransferMessage(InstantMessageResponse ims) throws ServiceException {
        Map m;
        List l;
        String filename;
        String tid;

        String uid = ims.getFlags();
        MsModelFactory.getInstance().createUsername(uid);

        // Unlike media messages, this payload is split on "|". Every parsed map is answered, using
        // its "TID" as the request id and the flag set to false.
        l = com.zalrelix.eim.service.protocol.Message.parseMessagesWith(ims.getMessageText(), "\\|");

        for (int i = 0; i < l.size(); i++) {
            m = (Map)l.get(i);

            tid = (String)m.get("TID");
            filename = (String)m.get("filename");

            Packet p;
            p = owner.getPacketFactory().createMediaResponse(uid, tid, filename, false);

            owner.sendPacket(p);
        }

        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS, "Media received: " + ims);
    }

    /**
     * Maps the numeric status of a status message; 3, 4 and any other value are rejected with
     * IllegalArgumentException.
     */
    private EIMState toState(int status) {
        switch (status) {
            case 0:
                return EIMState.OFFLINE;

            case 1:
                return EIMState.ONLINE;

            case 2:
                return EIMState.IDLE;

            case 5:
                return EIMState.AWAY;

            default:
                throw new IllegalArgumentException("status");
        }
    }
}
