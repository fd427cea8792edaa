/*
 * Pairs a VCard query with a flag, reported by getKind, and a jid stored as the name.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.VCard;

public class QueryResult implements Result {
    
    /**
     * Single-bit flags, 1 and 2, so both can be set in one int.
     */
    public static final int FLAG_QUERY   = 1;
    public static final int FLAG_PAYLOAD =  (1 << 1);
    
    private VCard query;
    private RequestBase payload;
    private int kind;
    private String name;
    
    /**
     * Leaves payload null; use the four-argument constructor to attach a RequestBase.
     */
    public QueryResult(VCard query, int flag, String jid) {
        this.query = query;
        this.kind = flag;
        this.name = jid;
    }
    
    public QueryResult(VCard query, int flag, String jid, RequestBase payload) {
        this.query = query;
        this.kind = flag;
        this.name = jid;
        this.payload = payload;
    }

    public VCard getQuery() {
        return query;
    }

    @Override
    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }
    
    public RequestBase getPayload() {
        return payload;
    }
}
