package com.zalrelix.eim.model;

/**
 * Converts outgoing messages for the service. The text mode setting decides whether rich formats
 * are sent or reduced to plain text.
 */
public interface MessageEncoder {
	public static final int MODE_ON = 1;
	public static final int MODE_OFF = 0;
	
    /**
     * Converts outgoing message.
     *
     * @param message the outgoing message
     * @return converted message.
     */
    Message encode(Message message);
    
    /**
     * @return true if isTextMode is on, otherwise false
     */
     boolean isTextMode();
    
    /**
     * Sets text mode.
     *
     * @param mode the new text mode
     * @return true if text mode is set, false if nothing changed
     */
    boolean setTextMode(boolean mode);
    
    /**
     * Encodes a system message; the type gives the kind of system message.
     */
    Message encodeSystem(int type, Message message);

}
