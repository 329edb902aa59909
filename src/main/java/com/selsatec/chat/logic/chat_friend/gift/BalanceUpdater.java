/*
 * Callback that takes a new gift balance to display, as an int.
 */
package com.selsatec.chat.logic.chat_friend.gift;

/**
 * 礼物余额显示的更新回调.
 */
public interface BalanceUpdater {
    void setBalance(int balance);
}
