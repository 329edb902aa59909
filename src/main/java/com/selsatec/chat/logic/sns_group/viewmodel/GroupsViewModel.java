/*
 * Feeds the group list to the UI through one LiveData. The constructor registers an observer on
 * the app-wide groups list. Any change there posts null to groupsData, which the UI receives as a
 * change signal rather than data. loadGroupsData reads the full list on a background executor and
 * posts it, and onCleared removes the observer so the global list stops holding this instance.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import executor.BackgroundExecutor;

public class GroupsViewModel extends ViewModel {
    private static final String TAG = GroupsViewModel.class.getSimpleName();

    /**
     * Carries either the full list from loadGroupsTask or null after a change in the global list.
     */
    private MutableLiveData<ArrayList<Object>> groupsData = null;
    private Observer groupsObserver = null;

    /** 并发/重入控制标记：仅在该计数由 0->1 期间执行加载 */
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    public GroupsViewModel() {
        initLiveData();
    }

    private void initLiveData() {
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData被调用了！");
        if (groupsData == null) {
            groupsData = new MutableLiveData<>();
        }

        // 监听群数据刷新
        groupsObserver = (Observable o, Object arg) -> {// java8 lambda表达式写法
            Log.i(TAG, "@@@@2【GroupsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
            // postValue can be called from any thread and delivers the value on the main thread.
            groupsData.postValue(null);
        };
        MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupsListData().addObserver(groupsObserver);
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
    }

    public MutableLiveData<ArrayList<Object>> getGroupsData() {
        return groupsData;
    }

    public void loadGroupsData() {
        Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData。。。。");
        // 利用 AtomicInteger 以 0->1 原子切换控制唯一执行，防重入
        if (loadingCount.get() > 0) {
            return;
        }
        loadingCount.incrementAndGet();
        BackgroundExecutor.execute(() -> loadGroupsTask());
    }

    private void loadGroupsTask() {
        long now = System.currentTimeMillis();
        loadingCount.decrementAndGet();// 恢复 0 允许下次加载

        ArrayList<Object> Datas = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupsListData().getDataList();

        if (groupsData != null) {
            groupsData.postValue(Datas);
            Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData完成，耗时：" + (System.currentTimeMillis() - now) + "ms");
        }
    }

    // ViewModel销毁时取消观察者
    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@2【GroupsViewModel】onCleared被调用了！");
        try {
            // Every link of the chain is checked, so a missing part skips the removal instead of
            // throwing; any other exception is logged and swallowed.
            if (groupsObserver != null && MyApplication.getInstance() != null && MyApplication.getInstance().getAppHelper() != null && MyApplication.getInstance().getAppHelper().getGroupsProvider() != null && MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupsListData() != null) {
                MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupsListData().removeObserver(groupsObserver);
            }
        } catch (Exception e) {
            Log.w(TAG, "【GroupsViewModel】清理群数据观察者时出错: " + e.getMessage());
        }
    }
}
