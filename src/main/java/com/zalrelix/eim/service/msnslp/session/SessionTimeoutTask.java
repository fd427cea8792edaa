/*
 * Ends a session that waited too long. run looks the session up by the number passed as sessionId,
 * which findSession compares with sequence numbers. It removes the session only if its retry count
 * still equals the one recorded at creation, so a session that has moved on is left alone.
 */
package com.zalrelix.eim.service.msnslp.session;

import java.util.TimerTask;

public class SessionTimeoutTask extends TimerTask {

    private int sessionId;
    private int sequence;
    private SessionManager sessionManager;

    public SessionTimeoutTask(int sessionId, int sequence, SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        this.sessionId = sessionId;
        this.sequence = sequence;
    }

    @Override
    public void run() {
        try {
            DisplayPictureSession session = sessionManager.findSession(sessionId);

            if (session != null && sequence == session.getRetryCount()) {
                sessionManager.removeSession(sessionId);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }
}
