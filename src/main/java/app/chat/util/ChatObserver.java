/*
 * Builds an ObservableBase whose observer ignores every notification, passing the caller's context
 * and blocking flag straight through to the superclass constructor.
 */
package app.chat.util;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import common.ObservableBase;

/**
 * 使用空操作观察者的ObservableBase.
 */
public class ChatObserver extends ObservableBase {

    /**
     * @param ctx
     * @param isBlocked
     */
    public ChatObserver(Context ctx, boolean isBlocked) {
        super(ctx, isBlocked, createNoopObserver(ctx));
    }

    private static Observer createNoopObserver(final Context context) {
        // 收到通知时不做任何处理
        return (Observable observable, Object data) -> {
        };
    }
}
