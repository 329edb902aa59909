/*
 * Tracks whether the page is active; between init and release, a returned result replaces the
 * cached gift package with a fresh one.
 */
package com.selsatec.chat.logic.chat_friend.gift;

/**
 * 好友列表页的礼物入口控制：页面创建、返回结果和销毁时调用.
 */
public class GiftController {
    private boolean active = false;

    public void init() {
        active = true;
    }

    /** 从礼物页返回时刷新礼物包裹数据. */
    public void onResultReturned() {
        if (active) {
            GiftManager.getInstance().getPackageMeta(true, null);
        }
    }

    public void release() {
        active = false;
    }
}
