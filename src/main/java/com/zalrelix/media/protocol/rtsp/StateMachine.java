package com.zalrelix.media.protocol.rtsp;

/**
 * StateMachine is the base class for Client-/ServerStateMachine
 */
public abstract class StateMachine {

    protected final int STATE_INIT = 1;
    protected final int STATE_DESCRIBE = 2;
    protected final int STATE_SETUP = 3;
    protected final int STATE_PLAY = 4;
    protected final int STATE_PAUSE = 5;
    protected final int STATE_OPTIONS = 6;
    protected final int STATE_TEARDOWN = 7;

    protected int STATE;

    protected int rtsp;

    protected int last_rtsp = 0;

    protected boolean stateOK = false;

    /**
     * Default Constructor
     * set the default INIT state
     */
    public StateMachine() {
        STATE = STATE_INIT;
    }

    protected abstract void setupStateMachine();

    /**
     * setRtspCommand() take a rtsp constant from Parser.java
     * @param rtsp rtsp constant 
     */
    public void setRtspCommand(int rtsp) {
        this.rtsp = rtsp;
    }

    /**
     * getStateOK()
     * @return true if last processed rtsp method was allowed in the current
     * state
     */
    public boolean getStateOK() {
        last_rtsp = rtsp;
        return stateOK;
    }
}
