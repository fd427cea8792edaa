package com.zalrelix.eim.service.oscar.snac.family.service;

import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * Asks the server for the own user info (SNAC 01/0E); the answer is a SelfInfoResponse.
 */
public final class SelfInfoRequest extends SnacCommand
{
    public SelfInfoRequest()
    {
        super(0x01, 0x0e);
    }
}
