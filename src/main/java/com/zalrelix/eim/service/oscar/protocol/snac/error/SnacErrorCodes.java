/*
 * Wraps the error reply of any family: it takes the family from the packet, fixes the subtype at 1
 * and reads the error code from the first two bytes of the body. The constants name codes the
 * server may send.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.error;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * A SNAC error reply (subtype 0x01 of any family) and its error codes.
 */
public final class SnacErrorCodes extends SnacCommand
{
    public static final int CODE_INVALID_SNAC = 0x01;
    public static final int CODE_RATE_TO_HOST = 0x02;
    public static final int CODE_RATE_TO_CLIENT = 0x03;
    public static final int CODE_NOT_LOGGED_IN = 0x04;
    public static final int CODE_SERVICE_UNAVAILABLE = 0x05;
    public static final int CODE_SERVICE_UNDEFINED = 0x06;
    public static final int CODE_OBSOLETE_SNAC = 0x07;
    public static final int CODE_NOT_SUPPORTED_BY_HOST = 0x08;
    public static final int CODE_NOT_SUPPORTED_BY_CLIENT = 0x09;
    public static final int CODE_REFUSED_BY_CLIENT = 0x0a;
    public static final int CODE_REPLY_TOO_BIG = 0x0b;
    public static final int CODE_TIMEOUT = 0x0f;
    public static final int CODE_NO_MATCH = 0x14;
    public static final int CODE_LIST_OVERFLOW = 0x15;
    public static final int CODE_REQUEST_AMBIGUOUS = 0x16;
    public static final int CODE_QUEUE_FULL = 0x17;
    public static final int CODE_NOT_WHILE_ON_AOL = 0x18;

    private final int errorCode;

    public SnacErrorCodes(SnacPacket packet)
    {
        super(packet.getFamily(), 0x01);
        // A body shorter than two bytes gives -1, which no real code can equal, since a code read
        // as an unsigned 16-bit value is at least 0.
        this.errorCode = packet.getBody().getLength() >= 2 ? packet.getBody().getUShort(0) : -1;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
