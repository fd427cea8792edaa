package com.zalrelix.eim.model;

/**
 * Converts incoming messages for presentation. The text mode setting decides whether rich formats
 * are reduced to plain text.
 */
public interface MessageDecoder {
    
    public static final int MODE_ON = 1;
    public static final int MODE_OFF = 0;
    
    /**
     * Converts incoming message.
     *
     * @param message the incoming message
     * @return converted message.
     */
    Message decode(Message message);
    
    /**
     * @return true if isTextMode is on, otherwise false
     */
    boolean isTextMode();
    
    /**
     * Sets text mode.
     *
     * @param mode the new text mode
     * @return true if text mode is set, false if nothing changed
     *
     */
    boolean setTextMode(boolean mode);
    
    /**
     * Decodes a system message; the type gives the kind of system message.
     */
    Message decodeSystem(int type, Message message);
}
