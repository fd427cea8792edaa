package com.zalrelix.eim.service.e.c.a.b.a.screenname;

/**
 * Called once per server reply to a change request; succeeded is true only when the reply status
 * was 1.
 */
public abstract interface ScreenNameListener {
    /** 
     * ScreenName修改
     * 
     * @param svc Service
     * @param screenName 新昵称
     * @param succeeded true表示成功，false表示失败
     */
    void onScreenNameChanged(ScreenNameService svc, String screenName,
            boolean succeeded);
}
