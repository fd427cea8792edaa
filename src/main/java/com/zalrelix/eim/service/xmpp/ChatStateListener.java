package com.zalrelix.eim.service.xmpp;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.event.UserNotice;
import com.zalrelix.eim.service.xmpp.connection.extension.ChatEventListener;

/**
 * Implements ChatEventListener to listen for events of composing and stop composing
 * 
 * @see ChatEventListener
 */
public class ChatStateListener implements ChatEventListener {
    
    //keep reference to session to dispatch events
    private XmppClient session;

    /**
     * constructor takes XmppClient session as parameter
     * 
     * @param session
     */
    public ChatStateListener(XmppClient session) {
        // The session is used to build users and dispatch notices; it is never replaced.
        this.session = session;
    }
    
    // method to react to being active
    public void onActive(String from, String resource) {
    }

    // method to react to being inactive
    public void onInactive(String from, String resource) {
    }

    // method to react to being gone
    public void onGone(String from, String resource) {
    }
    
    // method to react to someone starting to compose
    public void onComposing(String from, String resource) {
        // generate User Notice (1 = composing)
        UserNotice notification = new UserNotice(1, session.getFactory().createUsername(from));
        // dispatch user notice
        session.handleEvent(notification);
        if (XmppClient.logNotifyTag) {
            logInfo(Loc.XMPP_NTF, " Composing a reply (From:" + from + ", " +  resource + ")");
        }
    }

    // method to react to someone stopping composing
    public void onComposingCancelled(String from, String resource) {
        // generate UserNotice (2 = cancelled)
        UserNotice notification = new UserNotice(2, session.getFactory().createUsername(from));
        // dispatch user notice
        session.handleEvent(notification);
        if (XmppClient.logNotifyTag) {
            logInfo(Loc.XMPP_NTF, " Cancelled composing a reply (From:" + from + ", " +  resource + ")");
        }

    }

    private void logInfo(Loc loc, String str) {
        // Each line is prefixed with this listener's debug string.
        EIMLogger.getLogger().traceInfo(loc, DbgEx.toString(this) + str);
    }
}
