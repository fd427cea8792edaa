package com.zalrelix.eim.service.snac.event;

/**
 * Receives the replies to one SNAC request. A request can have several replies (a list sent in
 * parts); each comes here.
 */
public class SnacEventAdapter
{
    public void onResponse(SnacResponseEvent event)
    {
    }
}
