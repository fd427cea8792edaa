/*
 * Room-finding service that requests rights on connect, joins rooms by exchange and name, and
 * fetches room information. A successful join response leads to connectToRoom, which asks the
 * session's chat redirector for a host and cookie. RedirectHandler then builds a new
 * ServiceConnection whose ChatRoomFactory creates the room service, shows the connection to the
 * RoomJoinListeners and only then connects. Failures from the join request or the redirect reach
 * listeners through joinFailed.
 */
package com.zalrelix.eim.service.room;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.im.client.session.ClientSession;
import com.zalrelix.eim.service.im.client.session.PortUtil;
import com.zalrelix.eim.service.im.client.session.connection.ConnectionChannel;
import com.zalrelix.eim.service.im.client.session.connection.ServiceConnection;
import com.zalrelix.eim.service.im.client.session.connection.service.AbstractService;
import com.zalrelix.eim.service.im.client.session.connection.service.RoomFactory;
import com.zalrelix.eim.service.im.client.session.connection.service.ServiceInstance;
import com.zalrelix.eim.service.im.client.session.connection.service.general.BasicService;
import com.zalrelix.eim.service.im.client.session.connection.service.general.ChatRedirectHandler;
import com.zalrelix.eim.service.im.client.session.connection.service.general.ChatRedirector;
import com.zalrelix.eim.service.im.logging.ServiceLogger;
import com.zalrelix.eim.service.im.logging.ServiceLoggers;
import com.zalrelix.eim.service.im.protocol.LoginCookie;
import com.zalrelix.eim.service.im.protocol.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import com.zalrelix.eim.service.im.protocol.flap.SecureFlapProcessor;
import com.zalrelix.eim.service.im.protocol.snac.RoomIdentifier;
import com.zalrelix.eim.service.im.protocol.snac.RoomInfo;
import com.zalrelix.eim.service.im.protocol.snac.error.SnacErrorCmd;
import com.zalrelix.eim.service.im.protocol.snac.family.SnacFamilyInfo;
import com.zalrelix.eim.service.im.protocol.snac.rooms.JoinRoomCmd;
import com.zalrelix.eim.service.im.protocol.snac.rooms.RightsRequestCmd;
import com.zalrelix.eim.service.im.protocol.snac.rooms.RoomCommands;
import com.zalrelix.eim.service.im.protocol.snac.rooms.RoomInfoRequestCmd;
import com.zalrelix.eim.service.im.protocol.snac.rooms.RoomResponse;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomFinder extends AbstractService {

    private static final ServiceLogger LOG = ServiceLoggers.getLogger("RoomFinderService");

    /**
     * Holds RoomJoinListener instances. addJoinListener uses addIfAbsent, so each listener is held
     * at most once.
     */
    private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Stays null until a rights response reports a value other than -1; a -1 reply leaves any
     * earlier value in place.
     */
    private Integer roomId = null;

    public RoomFinder(ClientSession pConnection, ConnectionChannel pChannel) {
        super(pConnection, pChannel, 0xd);
    }

    @Override
    public void handleConnected() {
        // Request the room finder rights; the response stores the reported value and marks the service ready.
        sendRequest(new RightsRequestCmd(), new SnacEventAdapter() {
            @Override
            public void handleResponse(SnacResponseEvent pResponse) {
                SnacCommand cmd = pResponse.getSnacCommand();

                // Any other response type leaves the service not ready, because setReady is
                // reached only for a RoomResponse.
                if (cmd instanceof RoomResponse) {
                    RoomResponse capabilities = (RoomResponse) cmd;

                    int flap = capabilities.getRoomId();
                    if (flap != -1) {
                        // Locks the outer RoomFinder rather than the anonymous adapter, so the
                        // write pairs with the synchronized getRoomId.
                        synchronized (RoomFinder.this) {
                            roomId = flap;
                        }
                    }

                    RoomFinder.this.setReady();
                }
            }
        });
    }

    public synchronized Integer getRoomId() {
        return roomId;
    }

    /**
     * Joins an existing room and connects to it once the server accepts the request.
     * @param pExchange
     * @param pName
     */
    public void joinRoom(int pExchange, String pName) {
        // Final so the anonymous handler can pass the requested room, not the one from the
        // response, to joinFailed.
        final RoomInfo roomInfo = new RoomInfo(pExchange, pName);

        // Execute the JOIN_ROOM SNAC and start a chat room service.
        sendRequest(new JoinRoomCmd(roomInfo), new SnacEventAdapter() {
            @Override
            public void handleResponse(SnacResponseEvent pResponse) {
                SnacCommand snacCommand = pResponse.getSnacCommand();

                if (snacCommand instanceof RoomResponse) {
                    // Connects using the RoomInfo returned in the server's response, not the one
                    // built from the arguments above.
                    RoomInfo info = ((RoomResponse) snacCommand).getRoomInfo();
                    LOG.info("Got join-room response for " + info + "; connecting to chat room");
                    RoomFinder.this.connectToRoom(info);
                }
                else if (snacCommand instanceof SnacErrorCmd) {
                    LOG.error("Got Error response to JoinRoomCmd: " + snacCommand);
                    int err = ((SnacErrorCmd) snacCommand).getErrorCode();

                    // Each listener hears the failure with the server's error code. These calls
                    // are not wrapped in try blocks, so a listener that throws ends the loop for
                    // the listeners after it.
                    for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                        RoomJoinListener listener = (RoomJoinListener) iter.next();
                        listener.joinFailed(RoomFinder.this, roomInfo, err);
                    }
                }
                else {
                    LOG.error("Got unknown response to JoinRoomCmd: " + snacCommand);
                }
            }
        });
    }

    /**
     * Requests a redirect to the given chat room and connects to it.
     * @param pRoomInfo
     */
    public void connectToRoom(RoomInfo pRoomInfo) {
        // The result comes back through RedirectHandler, either as redirected with a host, port
        // and cookie, or as failed with an error code.
        getConnection().getChatRedirector().requestChatRoom(pRoomInfo, new RedirectHandler(pRoomInfo));
    }

    public SnacFamilyInfo getCommandType() {
        return RoomCommands.FAMILY_INFO;
    }

    public void addJoinListener(RoomJoinListener pListener) {
        listeners.addIfAbsent(pListener);
    }

    public void removeJoinListener(RoomJoinListener pListener) {
        listeners.remove(pListener);
    }

    /**
     * Queries information about a room. Response will be sent to all listeners.
     * @param pRoomProfile
     */
    public void requestRoomInfo(final RoomIdentifier pRoomProfile) {
        // Execute the room info request SNAC.
        sendRequest(new RoomInfoRequestCmd(pRoomProfile), new SnacEventAdapter() {
            @Override
            public void handleResponse(SnacResponseEvent pResponse) {
                SnacCommand snacCommand = pResponse.getSnacCommand();

                if (snacCommand instanceof RoomResponse) {
                    RoomResponse roomInfoResp = (RoomResponse) snacCommand;
                    LOG.info("Got room info for " + roomInfoResp.getRoomInfo());

                    for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                        RoomJoinListener listener = (RoomJoinListener) iter.next();
                        listener.roomInfoReceived(RoomFinder.this, roomInfoResp.getRoomInfo(), pRoomProfile);
                    }
                }

                RoomFinder.this.setReady();
            }
        });
    }

    /**
     * Keeps the RoomInfo from the join response so the factory and the listeners use it; the
     * pRoomInfo given to redirected is used only for logging.
     */
    private class RedirectHandler implements ChatRedirectHandler {
        private final RoomInfo roomInfo;

        public RedirectHandler(RoomInfo pRoomInfo) {
            roomInfo = pRoomInfo;
        }

        @Override
        public void redirected(ChatRedirector pMaker, RoomInfo pRoomInfo, String pHost, int pPort, LoginCookie pCookie) {
            LOG.info("Got chat room redirect for " + pRoomInfo.getName() + ": " + pHost + ":" + pPort);

            // The chat connection uses the redirect's host and port together with the proxy from
            // the main session's settings.
            PropertiesConnection conn = new PropertiesConnection(pHost, PortUtil.toPortValue(pPort),
                getConnection().getNetworkContext().getSettings().getProxy());
            ServiceConnection chatConnection = new ServiceConnection(conn, new Object());
            // Only a secure processor is given the main session's security context; other
            // processors get no security setup.
            if (chatConnection.getFlapConnection().getProcessor() instanceof SecureFlapProcessor) {
                ((SecureFlapProcessor)chatConnection.getFlapConnection().getProcessor()).setSecurityContext(getConnection().getSecurityContext().getContext());
            }
            chatConnection.setCookie(pCookie);
            // The cookie and factory are set, and listeners are handed the connection, before
            // connect runs, so a listener such as RoomSession.bindConnection can attach its
            // callbacks before the connection starts.
            chatConnection.setServiceFactory(new ChatRoomFactory(roomInfo));

            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                RoomJoinListener listener = (RoomJoinListener) iter.next();
                listener.connectionCreated(RoomFinder.this, roomInfo, chatConnection);
            }

            chatConnection.connect();
        }

        @Override
        public void failed(int pErrorCode) {
            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                RoomJoinListener listener = (RoomJoinListener) iter.next();
                listener.joinFailed(RoomFinder.this, roomInfo, pErrorCode);
            }
        }
    }

    private class ChatRoomFactory implements RoomFactory {

        private RoomInfo roomInfo;

        public ChatRoomFactory(RoomInfo pRoomInfo) {
            roomInfo = pRoomInfo;
        }

        /**
         * Family 1 gets a BasicService and family 0xe gets the ChatRoom for this room; any other
         * family gets null.
         */
        @Override
        public ServiceInstance createService(ConnectionChannel pChannel, int pFamilyId) {
            if (pFamilyId == 1) {
                return new BasicService(getConnection(), pChannel);
            }
            if (pFamilyId == 0xe) {
                return new ChatRoom(getConnection(), pChannel, roomInfo);
            }
            return null;
        }

    }

}
