/*
 * Turns notifications from app-wide sources into LiveData a screen can observe: the alarm message
 * list, the BBS notifier and the network status notifier. Each source's callback posts to its own
 * LiveData with postValue, so callbacks can arrive on any thread. The unread count is read on
 * BackgroundExecutor and posted the same way. onCleared detaches from all three sources, because
 * they outlive this ViewModel and hold its callbacks.
 */
package com.selsatec.chat.logic.alarm.impl;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import executor.BackgroundExecutor;

import model.RecentChatItem;

public class AlarmsViewModel extends ViewModel {
    private static final String logTag = AlarmsViewModel.class.getSimpleName();


    /**
     * Void-typed LiveData act as plain signals: the value posted is always null, and observers
     * react only to the event.
     */
    private MutableLiveData<Void> reloadSignal = null;
    private MutableLiveData<Integer> unreadCount = null;
    private MutableLiveData<RecentChatItem> alarmData = null;
    private MutableLiveData<Void> status = null;


    /**
     * Kept in a field so the same instance can be unregistered in onCleared. The BBS and network
     * notifiers take a single observer through setObserver, so cleanup clears them with null
     * instead.
     */
    private Observer messageObserver = null;
    private final AtomicInteger messageCounter = new AtomicInteger(0);


    private final AtomicInteger bbsCounter = new AtomicInteger(0);


    public AlarmsViewModel() {
        initLiveData();
    }


    private void initLiveData() {
        Log.i(logTag, "@@@@3【AlarmsViewModel】initLiveData被调用了！");

        if (this.reloadSignal == null) {
            this.reloadSignal = new MutableLiveData<>();
        }

        if (this.unreadCount == null) {
            this.unreadCount = new MutableLiveData<>();
        }

        if (this.alarmData == null) {
            this.alarmData = new MutableLiveData<>();
        }

        if (this.status == null) {
            this.status = new MutableLiveData<>();
        }


        // Each lambda captures this ViewModel, so the registrations below must be removed in
        // onCleared for the ViewModel to be released.
        this.messageObserver = (observable, data) -> onMessageChanged(observable, data);
        MyApplication.getInstance().getAppHelper().getAlarmsProvider().getMessagesData()
                .addObserver(this.messageObserver);

        Observer bbsObserver = (observable, data) -> onBbsChanged(observable, data);
        MyApplication.getInstance().getAppHelper().getAlarmsProvider().getBbsNotifier()
                .setObserver(bbsObserver);


        Observer networkObserver = (observable, data) -> onNetworkStatusChanged(observable, data);
        MyApplication.getInstance().getAppHelper().getNetworkStatusNotifier().setObserver(networkObserver);
    }

    private void onMessageChanged(Observable observable, Object data) {
        // Several posts made before the main thread runs are delivered as one change.
        this.reloadSignal.postValue(null);
    }

    private void onBbsChanged(Observable observable, Object data) {
        // The payload is cast directly, so the BBS notifier must send RecentChatItem values.
        this.alarmData.postValue((RecentChatItem) data);
    }

    private void onNetworkStatusChanged(Observable observable, Object data) {
        this.status.postValue(null);
    }


    private void loadUnreadCount() {
        // Runs on the executor thread, which is why postValue is used rather than setValue.
        int count = MyApplication.getInstance().getAppHelper().getAlarmsProvider().getUnreadCount();
        this.unreadCount.postValue(count);
    }


    public MutableLiveData<Void> getReloadSignal() {
        return this.reloadSignal;
    }

    public MutableLiveData<Integer> getUnreadCount() {
        return this.unreadCount;
    }

    public MutableLiveData<RecentChatItem> getAlarmData() {
        return this.alarmData;
    }

    public MutableLiveData<Void> getStatus() {
        return this.status;
    }


    public void loadAlarmsData() {
        Log.i(logTag, "@@@@3【AlarmsViewModel】loadAlarmsData。。。。");
        // Uses the same signal as a message-list change, so observers have one reload path for
        // both.
        this.reloadSignal.postValue(null);
    }


    public void loadUnreadCountInBackground() {
        BackgroundExecutor.execute(() -> loadUnreadCount());
    }


    @Override
    protected void onCleared() {
        super.onCleared();


        Log.i(logTag, "@@@@3【AlarmsViewModel】onCleared被调用了！");


        // Each source is cleaned up in its own try block, so a failure in one does not skip the
        // others. The null chain allows for an application helper that is already gone.
        try {
            if (MyApplication.getInstance() != null &&
                    MyApplication.getInstance().getAppHelper() != null &&
                    MyApplication.getInstance().getAppHelper().getNetworkStatusNotifier() != null) {
                MyApplication.getInstance().getAppHelper().getNetworkStatusNotifier().setObserver(null);
            }
        } catch (Exception e) {
            Log.w(logTag, "【AlarmsViewModel】清理网络状态观察者时出错: " + e.getMessage());
        }


        try {
            if (MyApplication.getInstance() != null &&
                    MyApplication.getInstance().getAppHelper() != null &&
                    MyApplication.getInstance().getAppHelper().getAlarmsProvider() != null) {
                ArrayListObservable messageData = MyApplication.getInstance().getAppHelper().getAlarmsProvider().getMessagesData();
                // The field is null only if initLiveData stopped before assigning it; in that case
                // there is nothing to unregister.
                if (messageData != null && this.messageObserver != null) {
                    messageData.unregisterObserver(this.messageObserver);
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "【AlarmsViewModel】清理消息数据观察者时出错: " + e.getMessage());
        }


        try {
            if (MyApplication.getInstance() != null &&
                    MyApplication.getInstance().getAppHelper() != null &&
                    MyApplication.getInstance().getAppHelper().getAlarmsProvider() != null &&
                    MyApplication.getInstance().getAppHelper().getAlarmsProvider().getBbsNotifier() != null) {
                MyApplication.getInstance().getAppHelper().getAlarmsProvider().getBbsNotifier().setObserver(null);
            }
        } catch (Exception e) {
            Log.w(logTag, "【AlarmsViewModel】清理BBS观察者时出错: " + e.getMessage());
        }
    }
}
