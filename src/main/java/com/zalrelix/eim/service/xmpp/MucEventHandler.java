/*
 * Turns conference requests from the client model into XMPP multi-user chat stanzas and reports
 * replies through xmppSession.handleEvent. Creating a room is a chain: joinRoom sends a join
 * presence, a 201 or 110 status leads to requestRoomForm, the form reply is answered through
 * configureRoom, and the submit result becomes a connect or failure event. Every listener removes
 * itself on its first matching packet, so each handles one reply. Joining after an invitation uses
 * sendJoinPresence, which reports the connection at once and turns a later error into a
 * disconnect. Invitations and declines are messages carrying a MucUser extension.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceConnect2;
import com.zalrelix.eim.model.conference.ConferenceCreate;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceEvent;
import com.zalrelix.eim.model.conference.ConferenceFailureEvent;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceInviteList;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceMessage;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatusEvent;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.SecurityDefaults;
import com.zalrelix.eim.service.xmpp.connection.extension.DataForm;
import com.zalrelix.eim.service.xmpp.connection.extension.FormField;
import com.zalrelix.eim.service.xmpp.connection.extension.history.MucHistory;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucInitialPresence;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucOwner;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.MucUser;
import com.zalrelix.eim.service.xmpp.connection.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.FromMatchesFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.Iterator;
import java.util.Set;

public class MucEventHandler {


  /**
   * Property key under which handleInvite looks up the room password in the invite response.
   */
  public static final String PASS_HASH_KEY_NAME = "Pass.Hash.Key";

    private XmppClient xmppSession;

    MucEventHandler(XmppClient xmppSession) {
        this.xmppSession = xmppSession;
    }

    /**
     * The session settings are cast to XhtmlBodyWriter. PresenceHelper.replyToRequest puts the
     * message text into the stanza, which is then sent as groupchat to the room id.
     */
    void sendGroupChatMessage(ConferenceMessage msg) {
        XhtmlBodyWriter parser = (XhtmlBodyWriter)xmppSession.getSettings();

        String roomId = msg.getConferenceId().getId();

        ChatMessage mMessage = new ChatMessage(roomId, ChatMessage.Type.groupchat);
        com.zalrelix.eim.service.xmpp.util.PresenceHelper.replyToRequest(parser, mMessage, msg.getMessage());
        xmppSession.getSession().sendPacket(mMessage);
    }



    void sendUnavailablePresence(IEIMPropertiesIdent ident, ConferenceStatusEvent conferencePresenceStatus) {
        PacketWrapper presence = new PacketWrapper(PacketWrapper.Type.unavailable);
        String roomId = conferencePresenceStatus.getConferenceId().getId();
        String nickName = ident.getId();
        presence.setTo(roomId + "/" + nickName);
        xmppSession.getSession().sendPacket((Packet) presence);
    }

    void handleInvite(IEIMPropertiesIdent ident, ConferenceInviteResponse invAsw) {
        // When the invitation is declined, the decline goes to the room and names the inviter from
        // the "UserInviter" property. The reason stays null when the response carries no message.
        if (!invAsw.isAccepted()) {
            String from = ( String )invAsw.getProperties().get("UserInviter");

            String reason = null;
            if(invAsw.getMessage() != null){
                reason = invAsw.getMessage().getText();
            }

            ChatMessage mMessage = new ChatMessage(invAsw.getConferenceId().getId());
            MucUser xMucUser = new MucUser();

            MucUser.Decline xMucDecline = new MucUser.Decline();
            xMucDecline.setRecipient(from);
            xMucDecline.setReason(reason);

            xMucUser.setDecline(xMucDecline);

            mMessage.addExtension(xMucUser);
            xmppSession.getSession().sendPacket(mMessage);
            return;
        }
        String roomId = invAsw.getConferenceId().getId();

        // Send the join presence
        String pass = (String) invAsw.getProperties().get(PASS_HASH_KEY_NAME);

        // Zero messages and zero seconds ask the room to replay no earlier messages on join.
        MucHistory joinOptions = new MucHistory();
        joinOptions.setMaxMessages(0);
        joinOptions.setSeconds(0);

        String nickName = ident.getId();
        sendJoinPresence(invAsw, roomId, nickName, pass, joinOptions, EIMTypeConference.Invited);
    }


    void handleInvitationWithPassword(IEIMPropertiesIdent ident, ConferenceConnect conferenceConnect) {

        char[] password = conferenceConnect.getPassword();
        // No history options are passed here, so the join presence carries no history limits.
        sendJoinPresence(conferenceConnect, conferenceConnect.getConferenceId().getId(), ident.getId(), password == null ? null : new String(password), null, EIMTypeConference.Invited);
    }


    /**
     * Sends the presence that joins the room with the identity's nickname.
     *
     * @param conf
     */
    void joinRoom(IEIMPropertiesIdent ident, ConferenceCreate conf) {
        String nickName = ident.getId();
        // Only null and the empty string are rejected; a nickname made of spaces passes this
        // check.
        if(nickName == null || nickName.equals(""))
            throw new IllegalArgumentException("Nickname must not be null or blank.");

        String roomId  = conf.getConferenceId().getId();
        PacketWrapper presence = new PacketWrapper(PacketWrapper.Type.available);

        presence.setTo(roomId + "/" + nickName);
        MucInitialPresence mucOptions = new MucInitialPresence();
        if(conf.getPassword() != null)
            mucOptions.setPassword(new String(conf.getPassword()));

        presence.addExtension(mucOptions);

        // The room sends its reply, whether the occupant presence or an error, from the full
        // room/nick address. The listener is registered before sending so that reply is not
        // missed.
        AndFilter packetFilter = new AndFilter(new FromMatchesFilter(roomId + "/" + nickName), new PacketTypeFilter(PacketWrapper.class));
        xmppSession.getSession().addPacketListener(new NicknameJoinListener(conf), packetFilter);

        xmppSession.getSession().sendPacket((Packet) presence);


    }

    void queryAffiliations(IEIMPropertiesIdent ident, ConferenceInviteList conferenceInviteList) {

        XhtmlBodyWriter parser = (XhtmlBodyWriter)xmppSession.getSettings();

        /**
         * WARNING:
         *
         *     if convertHtmlToPlain throws, the invitation is sent with an empty reason.
         */
        String invitationReason = "";

        try{
            // The reason is converted once and shared by every invitee.
            invitationReason = parser.convertHtmlToPlain(conferenceInviteList.getMessage()).getText();
        }catch(com.zalrelix.eim.model.exception.EIMExceptionGeneric ex){
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_GTC, DbgEx.toString(this), ex);
        }

        String roomJid = conferenceInviteList.getConferenceId().getId();
        Set<User> invList = (Set<User>) conferenceInviteList.getInvitees();
        // Each invitee gets its own message addressed to the room, with an Invite naming that
        // invitee. An empty set sends nothing.
        for(User invitee : invList) {

            String receiver = invitee.getId();
            ChatMessage mMessage = new ChatMessage();
            mMessage.setTo(roomJid);
            MucUser xMucUser = new MucUser();
            MucUser.Invite xMucInv = new MucUser.Invite();

            xMucInv.setRecipient(receiver);
            xMucInv.setReason(invitationReason);

            xMucUser.setInvite(xMucInv);

            mMessage.addExtension(xMucUser);
            xmppSession.getSession().sendPacket(mMessage);
        }
    }




    private class InviteErrorListener implements PacketListener {
        private final ConferenceRequest event;

        public InviteErrorListener(ConferenceRequest event){
            this.event = event;
        }

        /**
         * Only the first matching presence is examined. A presence without an error is dropped,
         * because the connect event was already raised in sendJoinPresence.
         */
        public void onPacket(Packet packet) {
            xmppSession.getSession().removePacketListener(this);
            if(packet.getError() != null){
                ConferenceDisconnectEvent dEvent = new ConferenceDisconnectEvent(this.event.getConferenceId(), EIMReasonConference.CONNECT_ERR_FAILED);
                xmppSession.handleEvent(dEvent);
            }
        }
    }

    /**
     * Handle the join packet to the nickName in the room
     * 	-Joined
     * 	-Error
     *
     */
    private class NicknameJoinListener implements PacketListener {
        private final ConferenceCreate event;

        public NicknameJoinListener(ConferenceCreate event){
            this.event = event;
        }

        /**
         * The sender "room@host/nick" is cut at the first "/" to get the room id "room@host". An
         * error gives a failure event. A MucUser status of 201 (room created) or 110 (own
         * presence) moves on to requestRoomForm, and any other status gives a failure. When there
         * is no MucUser status, no event is raised, and the listener is already removed.
         */
        public void onPacket(Packet packet) {

            xmppSession.getSession().removePacketListener(this);
            String from = packet.getFrom();

            from = from.split("/")[0];
            ConferenceId cId = new ConferenceId(from);

            ConferenceFailureEvent cfEvent = null;

            if(packet.getError() != null){
                cfEvent = new ConferenceFailureEvent(cId, EIMReasonConference.CONNECT_ERR_FAILED);

            }else{
                Element2 xExt = packet.getExtension("x", "http://jabber.org/protocol/muc#user");

                if(xExt != null && xExt instanceof MucUser && ((MucUser)xExt).getStatus() != null){
                    if("201".equals(((MucUser)xExt).getStatus().getCode()) || "110".equals(((MucUser)xExt).getStatus().getCode())){
                        requestRoomForm(event);
                    }
                    else{
                        cfEvent = new ConferenceFailureEvent(cId, EIMReasonConference.CONNECT_ERR_FAILED);
                    }
                }

            }

            if(cfEvent != null)
                xmppSession.handleEvent(cfEvent);
        }
    }

    /**
     * Compares the sender's bare address with the conference id, ignoring case. It throws
     * IllegalStateException on a mismatch and otherwise returns the bare address.
     */
    private final String checkRoomSender (ConferenceCreate event, Packet rev){

         String receiver = rev.getFrom();
         String receiverRoomId = receiver.split("/")[0];
         if(!receiverRoomId.equalsIgnoreCase(event.getConferenceId().getId())){
            throw new IllegalStateException("Received packet is not from the same room, uid=" + event.getConferenceId().getId() + " paket from=" + receiverRoomId);
        }
        return  receiverRoomId;
   }
    /**
     * Handle the result of the request room form
     *
     */
    private class RoomConfigListener implements PacketListener {
        com.zalrelix.eim.model.conference.ConferenceCreate event;

        public RoomConfigListener(com.zalrelix.eim.model.conference.ConferenceCreate event){
            this.event = event;
        }

        /**
         * On an error a failure event is raised. Otherwise an answer form is built from the
         * returned form, with a default answer for every non-hidden field that has a variable and
         * publicroom answered false. A blank "submit" form is used when the reply holds no form.
         */
        public void onPacket(Packet rev) {
            xmppSession.getSession().removePacketListener(this);

            String receiverRoomId = checkRoomSender(event, rev);
            if(!receiverRoomId.equalsIgnoreCase(event.getConferenceId().getId())){
                        throw new IllegalStateException("Received packet is not from the same room, uid=" + event.getConferenceId().getId() + " paket from=" + receiverRoomId);
            }

            if(rev.getError() != null){
                logWarn("The conference can not be created due to: can not obtain initial Form Info : " +    rev.getError(), null);
                com.zalrelix.eim.model.conference.ConferenceFailureEvent cfEvent = new com.zalrelix.eim.model.conference.ConferenceFailureEvent(event.getConferenceId(),  EIMReasonConference.CONNECT_ERR_FAILED);
                xmppSession.handleEvent(cfEvent);
            }else{
                DataForm initRoomForm = DataForm.getFormFrom((Query)rev);
                DataForm roomConfigForm = null;

                if(initRoomForm != null){
                   roomConfigForm = initRoomForm.createAnswerForm();

                    // Fill current values into the returned form
                    Iterator itor = initRoomForm.getFields();
                    while(itor.hasNext()){
                        FormField curOption = (FormField) itor.next();
                        if(!"hidden".equals(curOption.getType())){
                            if(curOption.getVariable() != null)
                                roomConfigForm.setDefaultAnswer(curOption.getVariable());
                        }
                    }
                    roomConfigForm.setAnswer("muc#roomconfig_publicroom", false);

                }else{
                    roomConfigForm = new DataForm("submit");
                }

                // configureRoom adds the password and publicroom fields to whichever form was
                // built here.
                configureRoom(roomConfigForm, event);
            }
        }
    }

    /**
     * Handle the result of the room configuration submit
     *
     */
    private class RoomCreateListener implements PacketListener {
        final com.zalrelix.eim.model.conference.ConferenceCreate event;

        public RoomCreateListener(com.zalrelix.eim.model.conference.ConferenceCreate event){
            this.event = event;
        }

        /**
         * The success event carries the original request's properties and the RequestCreate type,
         * so the caller can match it to the creation request.
         */
        public void onPacket(Packet rev) {

            xmppSession.getSession().removePacketListener(this);
            String receiverRoomId = checkRoomSender(event, rev);

            ConferenceEvent cfEvent = null;

            if(rev.getError() != null){
                cfEvent = new ConferenceFailureEvent(event.getConferenceId(),  EIMReasonConference.CONNECT_ERR_FAILED);
            }else{
                cfEvent = new ConferenceConnect2(event.getConferenceId(), event.getProperties(), EIMTypeConference.RequestCreate, null);
            }

            xmppSession.handleEvent(cfEvent);
        }
    }

    /**
     * Sends the join presence to room/nick, adding a password and history limits only when given.
     * InviteErrorListener watches for a reply from that address. The ConferenceConnect2 event is
     * raised right after sending, without waiting for the room.
     */
    private final void sendJoinPresence(ConferenceRequest conferenceRequestevent, String roomJid, String nickName, String roomPass, MucHistory joinOptions, EIMTypeConference joinType){

        PacketWrapper presence = new PacketWrapper(PacketWrapper.Type.available);

        presence.setTo(roomJid + "/" + nickName);

        MucInitialPresence mucOptions = new MucInitialPresence();
        if(roomPass != null){
            mucOptions.setPassword(roomPass);
        }
        if(joinOptions != null){
            mucOptions.setHistory(joinOptions.toHistoryElement());
        }
        presence.addExtension(mucOptions);

        AndFilter packetFilter = new AndFilter(new FromMatchesFilter(roomJid + "/" + nickName), new PacketTypeFilter(PacketWrapper.class));
        SecurityDefaults session= xmppSession.getSession();
        session.addPacketListener(new InviteErrorListener(conferenceRequestevent), packetFilter);
        session.sendPacket((Packet) presence);

        xmppSession.handleEvent(new ConferenceConnect2(conferenceRequestevent.getConferenceId(), conferenceRequestevent.getProperties(), joinType,  null));
    }

    /**
     * Helper method to configure the given room, it is specified by passing the room form and initial room creation request
     *
     * @param roomConfigForm
     * @param conf
     */
    private void configureRoom(DataForm roomConfigForm, com.zalrelix.eim.model.conference.ConferenceCreate conf){
        // The configuration is submitted as a MucOwner SET to the bare room id. The password
        // fields are added only when a password was requested, and publicroom is always answered
        // false.
        MucOwner submitForm = new MucOwner();

        submitForm.setTo(conf.getConferenceId().getId());
        submitForm.setType(Query.Type.SET);

        //set field - password
        if(conf.getPassword() != null){
            setRoomPassword(roomConfigForm, conf.getPassword());
        }


        String  muc_roomconfig_publicroom = com.zalrelix.commonutil.lang.string.StringCodecUtil.escapeXml("muc#roomconfig_publicroom");
        FormField publicroom = new FormField(muc_roomconfig_publicroom);
        publicroom.setType("boolean");

        roomConfigForm.addField(publicroom);
        roomConfigForm.setAnswer(muc_roomconfig_publicroom, false);
        submitForm.addExtension(roomConfigForm.toExtension());

        // The result of an IQ carries the same packet id, so the filter matches only the reply to
        // this submit.
        PacketIdFilter roomCreateListener = new PacketIdFilter(submitForm.getPacketId());
        xmppSession.getSession().addPacketListener(new RoomCreateListener(conf), roomCreateListener);
        xmppSession.getSession().sendPacket(submitForm);
    }



    /**
     * Fetch the form for new room created
     *
     * @param conf
     */
    private void requestRoomForm(com.zalrelix.eim.model.conference.ConferenceCreate conf){
        // Asks the room owner service for its configuration form with a GET. RoomConfigListener
        // receives the reply, matched by packet id.
        MucOwner roomConfigRequest = new MucOwner();
        roomConfigRequest.setTo(conf.getConferenceId().getId());
        roomConfigRequest.setType(Query.Type.GET);

        PacketIdFilter andFilter = new PacketIdFilter(roomConfigRequest.getPacketId());
        xmppSession.getSession().addPacketListener(new RoomConfigListener(conf), andFilter);
        xmppSession.getSession().sendPacket(roomConfigRequest);

    }

    /**
     * Set the given room password to the given form
     *
     * @param roomConfigForm  the room form
     * @param pass the room password
     */
    private void setRoomPassword(DataForm roomConfigForm, char[] pass){

        // Adds passwordprotectedroom answered true and a text-private roomsecret field holding the
        // password. The field names and the password are passed through escapeXml before use.
        String muc_roomconfig_passwordprotectedroom = com.zalrelix.commonutil.lang.string.StringCodecUtil.escapeXml("muc#roomconfig_passwordprotectedroom");

        FormField passwordprotectedroom = new FormField(muc_roomconfig_passwordprotectedroom);
        passwordprotectedroom.setType("boolean");

        roomConfigForm.addField(passwordprotectedroom);
        roomConfigForm.setAnswer(muc_roomconfig_passwordprotectedroom, true);


        String  muc_roomconfig_roomsecret = com.zalrelix.commonutil.lang.string.StringCodecUtil.escapeXml("muc#roomconfig_roomsecret");
        String password = com.zalrelix.commonutil.lang.string.StringCodecUtil.escapeXml(new String(pass));

        FormField roomsecret = new FormField(muc_roomconfig_roomsecret);
        roomsecret.setType("text-private");

        roomConfigForm.addField(roomsecret);
        roomConfigForm.setAnswer(muc_roomconfig_roomsecret, password);
    }

    private void logInfo(String msg){
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_GTC, DbgEx.toString(this) + msg);
    }

    private void logWarn(String msg, Throwable exp){
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_GTC, DbgEx.toString(this) + msg, exp);
    }
}
