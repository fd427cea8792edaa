/*
 * Tracks one user's presence in a chat room: its lifecycle state, the chat connection and room,
 * and RoomSessionListeners that hear about state changes, membership, messages and auth tokens.
 * bindConnection attaches callbacks to a ServiceConnection that forward a started ChatRoom's
 * events and turn connection state into RoomState. joinRoom sends an authorization request, and an
 * accepted response delivers a token to listeners. setRoomInfo must come before joinRoom, and
 * setChatRoom before sendRoomMessage and getMembers, because those methods read the fields.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.eim.service.im.client.ScreenName;
import com.zalrelix.eim.service.im.client.session.ClientSession;
import com.zalrelix.eim.service.im.client.session.connection.ConnectionChannel;
import com.zalrelix.eim.service.im.client.session.connection.ConnectionListener;
import com.zalrelix.eim.service.im.client.session.connection.ConnectionStateEvent;
import com.zalrelix.eim.service.im.client.session.connection.ServiceConnection;
import com.zalrelix.eim.service.im.client.session.connection.service.Service;
import com.zalrelix.eim.service.im.client.session.connection.service.ServiceListener;
import com.zalrelix.eim.service.im.protocol.LoginCookie;
import com.zalrelix.eim.service.im.protocol.auth.AuthError;
import com.zalrelix.eim.service.im.protocol.auth.AuthResponse;
import com.zalrelix.eim.service.im.protocol.auth.SessionInfo;
import com.zalrelix.eim.service.im.protocol.auth.SessionListener;
import com.zalrelix.eim.service.im.protocol.flap.FlapConnection;
import com.zalrelix.eim.service.im.protocol.request.SecretParameter;
import com.zalrelix.eim.service.im.protocol.request.room.RoomAuthRequest;
import com.zalrelix.eim.service.im.protocol.snac.RoomIdentifier;
import com.zalrelix.eim.service.im.protocol.snac.RoomInfo;
import com.zalrelix.eim.util.tools.MiscUtil;
import com.zalrelix.eim.util.tools.TlvUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomSession {
    
    private ClientSession client;
    private ServiceConnection connection;  // can be null
    private ChatRoom chatRoom;  // can be null
    private RoomInfo roomInfo;
    private RoomHandler handler;
    /**
     * Starts at INITIALIZING and changes only through setState, which notifies listeners.
     */
    private RoomState state = RoomState.INITIALIZING;

    /**
     * Shared by every forwarding callback. Because it is copy-on-write, listeners may be added or
     * removed while events are being delivered.
     */
    private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    
    public RoomSession(ClientSession pClient) {
        client = pClient;
    }
    
    public ClientSession getClient() {
        return client;
    }
    
    void setRoomInfo(RoomInfo pRoomInfo) {
        roomInfo = pRoomInfo;
    }

    /**
     * Returns the connection to the chat room server, or null before one is bound.
     * @return the chat room connection
     */
    public ServiceConnection getConnection() {
        return connection;
    }
    
    public void addListener(RoomSessionListener pListener) {
        listeners.add(pListener);
    }
    public void removeListener(RoomSessionListener pListener) {
        listeners.remove(pListener);
    }
    
    /**
     * Both callbacks are registered before the field is assigned, so getConnection returns a
     * connection only once its callbacks are in place.
     */
    void bindConnection(ServiceConnection pConn) {
        pConn.addServiceListener(new ServiceListener() {

            @Override
            public void serviceStarted(Service pChannel) {
                // Only a ChatRoom service moves the session to INROOM; other services started on
                // the connection, such as the basic service, are ignored.
                if (pChannel instanceof ChatRoom) {
                    ChatRoom chatRoom = (ChatRoom)pChannel;
                    // Forwards each room event to every session listener, passing this session in
                    // place of the ChatRoom.
                    chatRoom.addListener(new RoomListener() {

                        @Override
                        public void membersJoined(ChatRoom pRoom,
                                Set pJoiners) {
                            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                                RoomSessionListener listener = (RoomSessionListener)iter.next();
                                listener.membersJoined(RoomSession.this, pJoiners);
                            }
                        }

                        @Override
                        public void membersLeft(ChatRoom pRoom,
                                Set pLeavers) {
                            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                                RoomSessionListener listener = (RoomSessionListener)iter.next();
                                listener.membersLeft(RoomSession.this, pLeavers);
                            }
                        }

                        @Override
                        public void messageReceived(ChatRoom pRoom,
                                Participant pSender, RoomMessage pMessage) {
                            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                                RoomSessionListener listener = (RoomSessionListener)iter.next();
                                listener.messageReceived(RoomSession.this, pSender, pMessage);
                            }
                        }
                        
                    });

                    setState(RoomState.INROOM);
                }
            }

            @Override
            public void serviceStopped(Service pChannel) {
                // Nothing.
            }});
        
        pConn.addConnectionListener(new ConnectionListener() {

            @Override
            public void connectionOpened(ConnectionChannel pChannel) {
                // nothing yet
            }

            @Override
            public void stateChanged(ConnectionChannel pChannel, ConnectionStateEvent pFlapError) {
                // A failed connection maps to FAILED. A closed one maps to CLOSED_ON_PURPOSE only
                // when its reason equals ON_PURPOSE, and to CLOSED otherwise. Any other new state
                // leaves the session state unchanged.
                FlapConnection.State status = pFlapError.getStateEvent().getNewState();
                if (status == FlapConnection.STATE_FAILED) {
                    setState(RoomState.FAILED);
                } else if (status == FlapConnection.STATE_CLOSED) {
                    if ("ON_PURPOSE".equals(pFlapError.getStateEvent().getReason())) {
                        setState(RoomState.CLOSED_ON_PURPOSE);
                    } else {
                        setState(RoomState.CLOSED);
                    }
                }
            }

            @Override
            public void connectionClosed(ConnectionChannel pChannel) {
                // nothing yet
            }});
        connection = pConn;
    }
    /**
     * Does nothing when no connection has been bound.
     */
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Hands the text to ChatRoom.join, which has the room's owner encode it and sends it as a
     * SendMessageCmd.
     */
    public void sendRoomMessage(String pMessage) throws RoomException {
        chatRoom.join(pMessage);
    }

    void setHandler(RoomHandler pRoomHandler) {
        handler = pRoomHandler;
    }

    /**
     * Returns the same handler as currentHandler, typed as RoomController for outside callers.
     */
    public RoomController getHandler() {
        return handler;
    }
    
    RoomHandler currentHandler() {
        return handler;
    }
    
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    void setChatRoom(ChatRoom pChatRoom) {
        chatRoom = pChatRoom;
    }
    
    public synchronized RoomState getState() {
        return state;
    }
    
    /**
     * The compare and assign happen under the lock, but listeners are notified outside it, so a
     * listener can call getState without contention. Repeating the current state is dropped:
     * INROOM followed by INROOM notifies only once.
     */
    void setState(RoomState pNewState) {
        RoomState oldState;
        
        synchronized (this) {
            oldState = state;
            if (pNewState == oldState) {
                return;
            }
            state = pNewState;
        }
        
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            RoomSessionListener listener = (RoomSessionListener)iter.next();
            listener.stateChanged(this, oldState, pNewState);
        }
    }

    /**
     * Returns an empty set until setChatRoom has been called.
     */
    public Set getMembers() {
        if (chatRoom == null) {
            return Collections.EMPTY_SET;
        }
        
        return chatRoom.getMembers();
    }

    /**
     * Both checks run before any request is sent. A null pSecretKey sends the request without a
     * secret parameter.
     */
    public void joinRoom(ScreenName pScreenname, String pSecretKey) {
        MiscUtil.checkNotNull(pScreenname, "screenname");
        MiscUtil.checkNotNull(roomInfo, "roomInfo");
        
        // The auth session is created for the normalized form of the screen name.
        SessionInfo authorizer = client.getAuthService().getSessionFactory().createSession(pScreenname.getNormal());
        authorizer.addListener(new SessionListener() {

            @Override
            public void handleResponse(AuthResponse pResponse) {
                String token = pResponse.getTokenInfo().getToken();
                int status = pResponse.getStatus();
                
                // Status 1 is OK; status 3 is also accepted when the
                // returned cookie has code 4 and its field 2 is 1.
                if (1 == status) {
                    notifyToken(token);
                } else if (3 == status) {
                    // Example: status 3 with a cookie whose code is 4 but whose field 2 is 0
                    // notifies nobody and leaves the state unchanged. A status other than 1 or 3
                    // is likewise ignored.
                    LoginCookie info = pResponse.getCookie();
                    if (null != info && info.getCode() == 4) {
                        int confirmation = TlvUtil.getInt(info,2);
                        if (1 == confirmation) {
                            notifyToken(token);
                        }
                    }
                }
            }

            private void notifyToken(String pToken) {
                for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                    RoomSessionListener listener = (RoomSessionListener)iter.next();
                    listener.tokenReceived(RoomSession.this, pToken);
                }
            }

            @Override
            public void handleError(AuthError pException) {
                // Only an auth error moves the session to FAILED; a rejected status does not
                // change the state.
                setState(RoomState.FAILED);
            }});
        RoomAuthRequest auth = new RoomAuthRequest(new RoomIdentifier(roomInfo),
                pSecretKey == null ? null : new SecretParameter(pSecretKey));
        authorizer.sendRequest(auth);
    }


}
