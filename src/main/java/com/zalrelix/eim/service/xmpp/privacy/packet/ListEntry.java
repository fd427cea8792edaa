/*
 * Records one privacy rule: an action, the source and target groups, and an order; the order is
 * what getKind reports.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;

public class ListEntry implements Result{
    
    /**
     * Single-bit values, so the two can be told apart or combined in one int.
     */
    public static final int ACTION_ALLOW = 1;
    public static final int ACTION_DENY = (1 << 1);
    
    private UidList action;
    private int order;
    
    private Group source;
    private Group target;
    
    public ListEntry(UidList action, Group source, Group target, int order) {
        this.action = action;
        this.order  = order;
        this.source = source;
        this.target = target;
    }
    
    public Group getSource() {
        return source;
    }

    public Group getTarget() {
        return target;
    }
    
    @Override
    public int getKind() {
        return order;
    }

    public UidList getAction() {
        return action;
    }

}
