/*
 * Runs the three server calls behind the join-group page off the main thread and hands each result
 * to the page through its own LiveData. Each public load or submit method checks and raises an
 * AtomicInteger, then schedules a task on BackgroundExecutor. The task lowers the counter, makes
 * the HttpRestHelper call and posts the DataFromServer with postValue. The channels are
 * independent, so group info, sharer info and the join request can be in flight at the same time,
 * and the page decides what to do with each result.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import executor.BackgroundExecutor;

public class JoinGroupViewModel extends ViewModel {
    private static final String TAG = JoinGroupViewModel.class.getSimpleName();
    
    // LiveData 用于保存异步回调结果
    private MutableLiveData<DataFromServer> groupInfoData = null;
    /**
     * Each counter pairs with the LiveData above it and is non-zero only between scheduling a task
     * and that task starting.
     */
    private final AtomicInteger groupInfoLoading = new AtomicInteger(0);
    private MutableLiveData<DataFromServer> submitJoinData = null;
    private final AtomicInteger submitJoinLoading = new AtomicInteger(0);
    private MutableLiveData<DataFromServer> sharedByUserData = null;
    private final AtomicInteger sharedByUserLoading = new AtomicInteger(0);
    
    public JoinGroupViewModel() {
    	initLiveData();
    }
    
    /**
     * The null checks make repeated calls harmless, but it runs once from the constructor, so the
     * getters never return null.
     */
    private void initLiveData() {
		Log.i(TAG, "@@@@【"+TAG+"】initLiveData被调用了！");
		if (groupInfoData == null) {
			groupInfoData = new MutableLiveData<>();
		}
		if (sharedByUserData == null) {
			sharedByUserData = new MutableLiveData<>();
		}
		if (submitJoinData == null) {
			submitJoinData = new MutableLiveData<>();
		}
	}
    
    public MutableLiveData<DataFromServer> getGroupInfoData() {
        return groupInfoData;
    }
    
    public MutableLiveData<DataFromServer> getSubmitJoinData() {
        return submitJoinData;
    }
    
    public MutableLiveData<DataFromServer> getSharedByUserData() {
        return sharedByUserData;
    }
    
    public void loadGroupInfo(String gid) {
		Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo。。。。");
		// A second call while a fetch is queued but not started returns without scheduling, and
		// the earlier fetch's posted value serves both.
		if (groupInfoLoading.get() > 0) {
			return;
		}
		groupInfoLoading.incrementAndGet();
		BackgroundExecutor.execute(() -> fetchGroupInfo(gid));
	}
    
    public void loadSharedByUserInfo(String sharedByUid) {
		Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo。。。。");
		if (sharedByUserLoading.get() > 0) {
			return;
		}
		sharedByUserLoading.incrementAndGet();
		BackgroundExecutor.execute(() -> fetchSharedByUserInfo(sharedByUid));
	}
    
    public void submitJoinGroup(String gid, String sharedByUid, String sharedByName, int joinBy) {
		Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup。。。。");
		if (submitJoinLoading.get() > 0) {
			return;
		}
		submitJoinLoading.incrementAndGet();
		BackgroundExecutor.execute(() -> submitJoinGroupTask(gid, joinBy, sharedByUid, sharedByName));
	}
    
    // 加载群信息（服务端）
    private void fetchGroupInfo(String gid) {
        long now = System.currentTimeMillis();
        // Lowered before the network call, so the guard does not block new requests while this one
        // waits on the server.
        groupInfoLoading.decrementAndGet();
        DataFromServer result = HttpRestHelper.queryGroupMember(gid, null);
        if (groupInfoData != null) {
            groupInfoData.postValue(result);
            Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo完成，耗时：" + (System.currentTimeMillis() - now) + "ms");
        }
    }
    
    // 加载群邀请者信息（服务端）
    private void fetchSharedByUserInfo(String sharedByUid) {
        long now = System.currentTimeMillis();
        sharedByUserLoading.decrementAndGet();
        DataFromServer result = HttpRestHelper.sendFriendMailRequest(false, null, sharedByUid);
        if (sharedByUserData != null) {
            sharedByUserData.postValue(result);
            Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo完成，耗时：" + (System.currentTimeMillis() - now) + "ms");
        }
    }
    
    // 提交加群（服务端）
    private void submitJoinGroupTask(String gid, int joinBy, String sharedByUid, String sharedByName) {
        long now = System.currentTimeMillis();
        submitJoinLoading.decrementAndGet();
        // 组装当前用户信息
        UserEntity local = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
        // With no local user a default failure is still posted, so the page's observer runs and
        // dismisses its progress dialog.
        if (local == null) {
            // 本地用户为空，返回失败结果
            if (submitJoinData != null) {
                submitJoinData.postValue(DataFromServer.createDefaultFailed());
            }
            return;
        }
        // The request carries one row of group id, local uid and local nickname, so the invite
        // call names the local user as the one joining.
        ArrayList<ArrayList<String>> toUsers = new ArrayList<>();
        ArrayList<String> userInfoList = new ArrayList<>();
        userInfoList.add(gid);
        userInfoList.add(local.getUser_uid());
        userInfoList.add(local.getNickname());
        toUsers.add(userInfoList);
        // 调用服务端加群接口
        DataFromServer result = HttpRestHelper.inviteGroupMembers(
                (joinBy == 0 ? "1" : "2"),
                sharedByUid,
                sharedByName,
                gid,
                toUsers);
        if (submitJoinData != null) {
            submitJoinData.postValue(result);
            Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup完成，耗时：" + (System.currentTimeMillis() - now) + "ms");
        }
    }
}
