/*
 * Application subclass that keeps a static reference to itself, builds the single AppComponents
 * hub, and wires IM session callbacks when the process starts. A lifecycle tracker counts started
 * activities to answer isForeground. It also mirrors created, resumed and destroyed activities
 * into ActivityStack. The acknowledgement and loss callbacks first update the send status of
 * pending (ghost) messages in both the one-to-one and the group message provider, then remove
 * those messages from the providers.
 */
package com.selsatec.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.config.AppComponents;
import app.chat.ImConnectionListener;
import app.chat.ImMessageDispatcher;
import app.core.ActivityStack;
import app.im.event.ImQoSCallback;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_root.model.Message;
import session.SessionManager;

/**
 * APP的Application类（全局单例）。
 * <p>
 * 持有全局组件中心{@link AppComponents}（缓存、数据提供者、当前登录用户等），
 * 并跟踪APP是否处于前台。
 */
public class MyApplication extends Application {
    private final static String TAG = MyApplication.class.getSimpleName();

    /**
     * APP初始化状态：-1 表示APP进程是被系统恢复的（未经过启动页），
     * 启动页LaunchScreenActivity会将其置为1（主界面据此判断是否需要重新走启动流程）.
     */
    public static int initState = -1;

    /**
     * Until onCreate runs, every static getter that falls back to this field returns null.
     */
    private static MyApplication instance = null;

    /** 全局组件中心 */
    private AppComponents appHelper = null;

    /** 处于started状态的Activity数量，大于0即APP在前台 */
    private int startedActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so anything called later in onCreate that uses getInstance already sees
        // this object.
        instance = this;
        // Reset to -1 on every process start, so a process restored by the system keeps -1 until
        // the launch screen changes it.
        initState = -1;
        // Must exist before initIMListeners runs, because that method stores the dispatcher in the
        // hub and its callbacks read the hub's providers.
        this.appHelper = new AppComponents(this);
        this.registerActivityLifecycleCallbacks(new ForegroundTracker());

        // IM 事件监听器的注册（由IM模块完成）
        initIMListeners();
    }

    /**
     * 注册 IM 框架的各事件监听器（连接状态、消息、QoS等）.
     */
    protected void initIMListeners() {
        SessionManager sm = SessionManager.getInstance();
        sm.setConnectionCallback(new ImConnectionListener(this));
        ImMessageDispatcher dispatcher = new ImMessageDispatcher(this);
        sm.setMessageCallback(dispatcher);
        // The same dispatcher instance is both registered with the session and kept in the
        // component hub.
        appHelper.setMessageDispatcher(dispatcher);
        // QoS：收到应答或超时未应答的消息标为已送达/发送失败，并从待应答（ghost）列表中删除
        sm.setQoSCallback(new ImQoSCallback() {
            @Override
            public void onMessageAcked(String fingerPrint) {
                // The status is set before removal because setGhostSendStatus finds the message in
                // the ghost list; removing it first would leave nothing to update.
                setGhostSendStatus(fingerPrint, Message.SendStatus.beReceived);
                appHelper.getMessagesProvider().removeGhost(fingerPrint);
                appHelper.getGroupsMessagesProvider().removeGhost(fingerPrint);
            }

            @Override
            public void onMessageLost(String fingerPrint) {
                setGhostSendStatus(fingerPrint, Message.SendStatus.sendFaild);
                // Lost messages leave both providers through removeTimedOutGhost, not removeGhost.
                appHelper.getMessagesProvider().removeTimedOutGhost(fingerPrint);
                appHelper.getGroupsMessagesProvider().removeTimedOutGhost(fingerPrint);
            }
        });
    }

    /** 待应答（ghost）列表中指纹为fp的消息改为新的发送状态，并刷新聊天界面. */
    private void setGhostSendStatus(String fp, int sendStatus) {
        // Both providers are checked because the fingerprint may belong to a one-to-one or a group
        // message. Only a provider that holds it is changed and notified.
        for (MessagesProvider p : new MessagesProvider[]{appHelper.getMessagesProvider(), appHelper.getGroupsMessagesProvider()}) {
            // A null fingerprint skips the lookup, so nothing is changed in either provider.
            Message m = fp == null ? null : (Message) p.getGhostMessages().get(fp);
            if (m != null) {
                m.setSendStatus(sendStatus);
                p.notifyAllObservers();
            }
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Resolves through getApp, so a null context returns the static singleton.
     */
    public static MyApplication getInstance(Context context) {
        return getApp(context);
    }

    /**
     * 返回当前进程的Application实例（context为null时返回全局单例）.
     */
    public static MyApplication getApp(Context context) {
        // Prefers the context's own application object. A null context, or one whose application
        // is not this class, falls back to the static field, which is null before onCreate.
        if (context != null && context.getApplicationContext() instanceof MyApplication)
            return (MyApplication) context.getApplicationContext();
        return instance;
    }

    public static MyApplication getCurrentInstance() {
        return instance;
    }

    /**
     * 返回全局组件中心.
     */
    public AppComponents getAppHelper() {
        return appHelper;
    }

    /**
     * getProvider and getChatManager return the same hub object as getAppHelper.
     */
    public AppComponents getProvider() {
        return appHelper;
    }

    public AppComponents getChatManager() {
        return appHelper;
    }

    /**
     * APP的标识（用作本APP内部广播Action的前缀）.
     */
    public String getAppId() {
        // Returns the package name unchanged.
        return getPackageName();
    }

    /**
     * APP当前是否在前台（至少有一个Activity处于started状态）.
     */
    public boolean isForeground() {
        // When activity A opens B, B starts before A stops, so the count goes 1→2→1 and never
        // reaches 0. It falls to 0 only when the last started activity stops.
        return startedActivityCount > 0;
    }

    /**
     * 跟踪前台状态及当前Activity栈.
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Every created activity is pushed, and the matching removal happens in
            // onActivityDestroyed.
            ActivityStack.getInstance().addActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Marks the most recently resumed activity as current; pausing does not clear it.
            ActivityStack.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityStack.getInstance().removeActivity(activity);
        }
    }
}
