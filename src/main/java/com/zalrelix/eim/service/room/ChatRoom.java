/*
 * Keeps the member list of one chat room service and passes its incoming commands on to registered
 * room listeners. onSnacPacket sorts each command as joined users, departed users or a chat
 * message. Joins and departures update the synchronized member set and the connection's user info
 * watcher. Messages are turned into RoomMessage objects by the owning RoomFetcher. setOwner must
 * be called before a message arrives or join is called, because both go through the owner.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.UserInfoCallback;
import com.zalrelix.eim.service.oscar.client.connection.UserInfoWatcher;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import com.zalrelix.eim.service.oscar.protocol.snac.RoomInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.ChatCommands;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.ChatMessageCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.ContentBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.SendMessageCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.UsersJoinedCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.UsersLeftCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;
import com.zalrelix.eim.util.tools.ErrorUtil;
import com.zalrelix.eim.util.tools.MiscUtil;
import com.zalrelix.eim.util.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRoom extends AbstractService {
    
    /**
     * Participants now in the room. Equality is by ScreenName, so a repeated join of the same user
     * is not added twice. Only the synchronized helpers and getMembers touch this set, so it is
     * guarded by this object's monitor.
     */
    private final Set members = new HashSet();
    /**
     * Holds RoomListener instances. Because it is copy-on-write, the notification loops iterate a
     * snapshot, and listeners may be added or removed while a notification runs.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    private final RoomInfo roomInfo;
    /**
     * Decodes incoming messages and builds outgoing content. It stays null until setOwner is
     * called.
     */
    private RoomFetcher owner;
    private String roomName;
    
    /**
     * The one callback registered with the user info watcher for each new member and removed again
     * when that member leaves, so both calls pass the same instance.
     */
    private final UserInfoCallback callback = new UserInfoCallback() {
        // do nothing for this one
    };

    public ChatRoom(OscarConnection pConn, ServiceConfig pId, RoomInfo pRoomInfo) {
        // 0xe is passed as the family id; ChatRoomFactory in RoomFinder creates a ChatRoom when
        // asked for that same family value.
        super(pConn, pId, 0xe);
        roomInfo = pRoomInfo;
        // Computed once from the room cookie, so the name does not follow later changes to the
        // RoomInfo.
        roomName = StringUtil.toRoomName(pRoomInfo.getCookie());
    }
    @Override
    public void onConnected() {
        // No setup request is sent on this connection, so the service is marked ready as soon as
        // it connects.
        setReady();
    }
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }
    public String getRoomName() {
        return roomName;
    }

    public FamilyVersion getCommandType() {
        return ChatCommands.FAMILY_INFO;
    }

    /**
     * Each listener call runs in its own try block, so one listener that throws does not stop the
     * rest; the collected exceptions go to ErrorUtil.handleErrors after the loop. Commands of any
     * other type are ignored.
     */
    @Override
    public void onSnacPacket(SnacPacketEvent pSnacPacket) {
        SnacCommand cmd = pSnacPacket.getSnacCommand();
        
        if (cmd instanceof UsersJoinedCmd) {
            UsersJoinedCmd joinCmd = (UsersJoinedCmd) cmd;
            
            // joiners holds only users who were not already members, so listeners hear only about
            // new arrivals, and the set can be empty.
            Set joiners = addMembers(joinCmd.getUsers());
            
            // notify the listeners that people have joined the room
            List errors = new ArrayList();
            
            for (RoomListener listener: (CopyOnWriteArrayList<RoomListener>) listeners) {
                try {
                    listener.membersJoined(this, joiners);
                } catch (Exception e) {
                    errors.add(e);
                }
            }
            
            ErrorUtil.handleErrors(errors, "Error while handling room join listeners");
        } else if (cmd instanceof UsersLeftCmd) {
            UsersLeftCmd leftCmd = (UsersLeftCmd) cmd;
            
            // Only users who were members are reported; leave notices for unknown users are
            // dropped.
            Set leavers = removeMembers(leftCmd.getUsers());
            
            // notify the listeners that people have left the room
            List errors = new ArrayList();
            
            for (RoomListener listener: (CopyOnWriteArrayList<RoomListener>) listeners) {
                try {
                    listener.membersLeft(this, leavers);
                } catch (Exception e) {
                    errors.add(e);
                }
            }
            
            ErrorUtil.handleErrors(errors, "Error while handling room left listeners");
        } else if (cmd instanceof ChatMessageCmd) {
            ChatMessageCmd messageCmd = (ChatMessageCmd) cmd;
            
            UserInfo sender = messageCmd.getSenderInfo();
            // A sender who is not in the member set, for example one whose join was never seen,
            // still gets a fresh Participant so the message is delivered, but that Participant is
            // not added to the set.
            Participant participant = findMember(sender);
            if (participant == null) {
                participant = new Participant(sender);
            }
            // decode the message
            ContentBlock contentBlock = messageCmd.getContentBlock();
            // Turning the content block into a RoomMessage is left to the owner; RoomConnector,
            // for instance, decodes the block's bytes by its encoding name.
            RoomMessage testMessage = owner.createRoomMessage(this, participant, contentBlock);       
            
            // notify the listeners that a message has arrived
            List errors = new ArrayList();
            
            for (RoomListener listener: (CopyOnWriteArrayList<RoomListener>) listeners) {
                try {
                    listener.messageReceived(this, participant, testMessage);
                } catch (Exception e) {
                    errors.add(e);
                }
            }
            
            ErrorUtil.handleErrors(errors, "Error while handling room message listeners");
        }
    }
    
    /**
     * Reads under the same lock that guards addMembers and removeMembers, so the set cannot change
     * while MiscUtil.copyOf runs.
     */
    public synchronized Set getMembers() {
        return MiscUtil.copyOf(members);
    }
    
    /**
     * Each UserInfo becomes a Participant used only as a lookup key; because equality is by
     * ScreenName, it matches the stored member. Watchers are removed only for users who were
     * actually removed, so a repeated leave notice does not unregister twice.
     */
    private synchronized Set removeMembers(List pScreenNames) {
        Set leavers = new HashSet();
        
        for (Iterator iter = pScreenNames.iterator(); iter.hasNext();) {
            UserInfo uinfo = (UserInfo)iter.next();
            Participant p = new Participant(uinfo);
    
            if (members.remove(p)) {
                leavers.add(p);
            }
        }
        
        UserInfoWatcher handler = getConnection().getUserInfoWatcher();
        
        for (Iterator iter = leavers.iterator(); iter.hasNext();) {
            Participant p = (Participant)iter.next();
            
            handler.removeWatcher(p.getHandle(), callback);
        }
        
        return leavers;
    }
    
    /**
     * A linear scan over all members. It returns null when no member matches, and onSnacPacket
     * handles that case.
     */
    private synchronized Participant findMember(UserInfo pInfo) {
        for (Iterator iter = members.iterator(); iter.hasNext();) {
            Participant p = (Participant)iter.next();
            
            // Compared with ScreenName.equalsIgnoringFormat on the raw screen name, not through
            // Participant.equals.
            if (p.getHandle().equalsIgnoringFormat(pInfo.getScreenName())) {
                return p;
            }
        }
        
        return null;
    }
    
    /**
     * Works like removeMembers in reverse. For a user already present, HashSet.add returns false
     * and does not replace the stored Participant, so the old UserInfo stays. Example: a join list
     * of alice and bob where alice is already a member adds only bob and returns {bob}, and only
     * bob gets a watcher.
     */
    private synchronized Set addMembers(List pScreenNames) {
        Set joiners = new HashSet();
        
        for (Iterator iter = pScreenNames.iterator(); iter.hasNext();) {
            UserInfo uinfo = (UserInfo)iter.next();
            Participant p = new Participant(uinfo);
            
            if (members.add(p)) {
                joiners.add(p);
            }
        }
        
        UserInfoWatcher handler = getConnection().getUserInfoWatcher();
        
        for (Iterator iter = joiners.iterator(); iter.hasNext();) {
            Participant p = (Participant)iter.next();
            
            handler.addWatcher(p.getHandle(), callback);
        }
        
        return joiners;
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice.
     */
    public void addListener(RoomListener pListener) {
        listeners.add(pListener);
    }
    public void removeListener(RoomListener pListener) {
        listeners.remove(pListener);
    }
    public void setOwner(RoomFetcher pFetcher) {
        owner = pFetcher;
    }

    /**
     * Has the owner build a content block from the given text and sends it as a SendMessageCmd on
     * this room's connection. A RoomException from the owner propagates before anything is sent.
     */
    public void join(String pPollName) throws RoomException {
        SendMessageCmd join = new SendMessageCmd(owner.fetchRoom(pPollName));
        send(join);
    }
}
