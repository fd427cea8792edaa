package com.zalrelix.eim.service.e.c.a.b.a.screenname;

/**
 * Listener registration and screen-name change requests, shared by the service and its controller.
 */
public interface ScreenNameRegistry {
    /** 
     * 增加Listener
     * 
     * @param l Listener
     */
    void addListener(ScreenNameListener l);

    /** 
     * 移除Listener
     * 
     * @param l Listener
     */
    void removeListener(ScreenNameListener l);

    /** 
     * 修改ScreenName
     * 
     * @param newScreenName 新昵称
     */
    void changeScreenName(String newScreenName);
}
