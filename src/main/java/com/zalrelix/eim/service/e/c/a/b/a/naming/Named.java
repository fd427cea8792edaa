package com.zalrelix.eim.service.e.c.a.b.a.naming;

/**
 * Implemented by anything that exposes a display label through getLabel.
 */
public interface Named {
    /** 
     * 名字
     * 
     * @return 名字
     */
    String getLabel();
}
