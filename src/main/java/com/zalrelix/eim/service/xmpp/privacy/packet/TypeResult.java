/*
 * Result whose kind is one of the TYPE_ values (0, 1, 2 or 4); the constructor stores any int
 * unchecked.
 */
package com.zalrelix.eim.service.xmpp.privacy.packet;

public class TypeResult implements Result {
    
    public static final int TYPE_NONE   = 0;
    public static final int TYPE_ADD    = 1;
    public static final int TYPE_REMOVE = (1 << 1);
    public static final int TYPE_UPDATE = (1 << 2);
    
    private int kind;

    public TypeResult(int type) {
        this.kind = type;
    }

    @Override
    public int getKind() {
        return kind;
    }
}
