/*
 * Feeds the friend list screen through two LiveData streams: friendsLiveData carries a full list
 * of FriendListItem built from a copy of the cached friends, and changeLiveData carries smaller
 * change signals. A live status observer posts the status string when a friend goes online or
 * offline, and a roster observer triggers a full reload on an add and posts the update otherwise.
 * Reloads run on BackgroundExecutor, are merged through pendingReloadCount, and first fill the
 * cache from the local database when it is empty. onCleared unregisters both observers.
 */
package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.chat.ui.StatusObserver;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import app.contact.model.FriendListItem;

import app.chat.util.PreferencesToolkits;

import executor.BackgroundExecutor;

public class FriendsViewModel extends ViewModel
{
	private static final String tag = FriendsViewModel.class.getSimpleName();

	// 好友UI用途的live数据
	private MutableLiveData friendsLiveData = null;
	/**
	 * Receives either a status string from the live status observer or an ObservableUpdate,
	 * possibly null, from the roster observer, so its observers must handle both.
	 */
	private MutableLiveData changeLiveData = null;
	// 在线状态变化通知观察者
	private Observer liveStatusObserver = null;
	// 好友列表数据改动通知观察者(建用户有添加好友时实时更新)
	private Observer listDataObserver = null;

	/** 防止重复刷新：当一次重刷还没执行完时不再提交新的 */
	private final AtomicInteger pendingReloadCount = new AtomicInteger(0);

	public FriendsViewModel()
	{
		super();
		initLiveData();
	}

	/**
	 * Each object is created only while its field is null, so each observer is registered once per
	 * ViewModel.
	 */
	private void initLiveData()
	{
		Log.i(tag, "@@@@【FriendsViewModel】initLiveData被调用了！");
		if (friendsLiveData == null)
		{
			friendsLiveData = new MutableLiveData();
		}

		if (changeLiveData == null)
		{
			changeLiveData = new MutableLiveData();
		}

		if (liveStatusObserver == null)
		{
			// Online and offline post the same kind of value to changeLiveData; the two callbacks
			// differ only in their log lines.
			liveStatusObserver = new StatusObserver()
			{
				@Override
				protected void onEnabled(String targetId, String str)
				{
					Log.i(tag, "@@@@【FriendsViewModel】" + targetId + "上线了->，马上通过postValue通知ui！");
					changeLiveData.postValue(str);
				}

				@Override
				protected void onDisabled(String targetId, String str)
				{
					Log.i(tag, "@@@@【FriendsViewModel】" + targetId + "下线了<-，马上通过postValue通知ui！");
					changeLiveData.postValue(str);
				}
			};
			UserEntity.addLiveStatusChangeObs(liveStatusObserver);
			Log.i(tag, "@@@@【FriendsViewModel】initLiveData中.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)！");
		}

		if(listDataObserver == null)
		{
			this.listDataObserver = (Observable o, Object arg) -> FriendsViewModel.this.onRosterChanged(o, arg);

			MyApplication.getInstance().getAppHelper().getFriendCache().getFriends().addDataObserver(listDataObserver);
			Log.i(tag, "@@@@【FriendsViewModel】initLiveData中..getRosterData().addObserver(this.listDatasObserver)！");
		}
	}

	/**
	 * An add update triggers a full reload and posts nothing here; any other update type, or a
	 * null argument, is posted to changeLiveData as it is, a null argument posting null.
	 */
	private void onRosterChanged(Observable o, Object arg)
	{
		ArrayListObservable.ObservableUpdate obUpdate = null;
		if(arg != null)
		{
			obUpdate = ArrayListObservable.ObservableUpdate.class.cast(arg);
			if(obUpdate.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
			{
				Log.i(tag, "@@@@【FriendsViewModel】全局数据模型中已add了一条数据，马上reloadFriendsData(..)！");
				this.reloadFriendsData();
				return;
			}
		}

		Log.i(tag, "@@@@【FriendsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");

		changeLiveData.postValue(obUpdate);
	}

	/**
	 * Runs on the background executor. It fills the cache from the local database when empty, then
	 * posts a list built from a shallow clone of the cached friends, so adds and removes in the
	 * cache after this point do not change the list the UI already holds.
	 */
	private void reloadContact()
	{
		long start = System.currentTimeMillis();
		// Read before the work starts: requests made after this point raise the count above this
		// value and cause the follow-up run below.
		int seenReloadCount = pendingReloadCount.get();

		// 内存中无好友数据时，尝试从本地数据库加载
		tryLoadFriendsFromLocalDb();

		// 复制好友列表后再提交给UI
		ArrayList<UserEntity> origFriends = MyApplication.getInstance().getAppHelper().getFriendCache().getFriends().getDataList();
		if(friendsLiveData != null)
		{
			// When the cache has no list, null is passed on to fromUserEntities.
			ArrayList<UserEntity> friends = origFriends != null ? (ArrayList<UserEntity>) origFriends.clone() : null;
			friendsLiveData.postValue(FriendListItem.fromUserEntities(friends));
		}

		// Decremented only after posting, so reloadFriendsData counts new requests instead of
		// submitting them while this one runs; requests counted meanwhile trigger one more reload.
		if (pendingReloadCount.addAndGet(-seenReloadCount) > 0) {
			// Example: a run starts with the count at 1; two requests arrive meanwhile, making it
			// 3; subtracting 1 leaves 2, so one more run starts, reads 2, and after posting
			// subtracts 2 to reach 0, which ends the chain.
			BackgroundExecutor.execute(()->this.reloadContact());
		}
		long end = System.currentTimeMillis();
		Log.i(tag, "@@@@【FriendsViewModel】reloadContact完成，耗时：" + (end - start) + "ms");
	}

	/**
	 * 当内存好友列表为空时，尝试从本地数据库加载。
	 */
	private void tryLoadFriendsFromLocalDb() {
		try {
			// If the app, its helper or the friend cache is missing, nothing is loaded.
			if (MyApplication.getInstance() == null
					|| MyApplication.getInstance().getAppHelper() == null
					|| MyApplication.getInstance().getAppHelper().getFriendCache() == null) {
				Log.w(tag, "【FriendsViewModel】tryLoadFriendsFromLocalDBIfNeeded: IMClientManager 未初始化");
				return;
			}
			FriendCache cache = MyApplication.getInstance().getAppHelper().getFriendCache();

			// 内存中已有好友数据，无需从本地加载
			if (cache.getFriends() != null && cache.getFriends().getDataList() != null && cache.getFriends().getDataList().size() > 0) {
				Log.d(tag, "【FriendsViewModel】内存中已有 " + cache.getFriends().getDataList().size() + " 个好友，无需从本地数据库加载");
				return;
			}

			// 获取当前登录用户的UID
			String ownerUid = null;
			if (MyApplication.getInstance().getAppHelper().getLocalUserInfo() != null) {
				ownerUid = MyApplication.getInstance().getAppHelper().getLocalUserInfo().getUser_uid();
			}
			// 退而求其次：从偏好设置读取上次登录用户
			if (ownerUid == null || ownerUid.isEmpty()) {
				// Used when the logged-in user info is absent or has an empty uid, so a uid can
				// still be found from the last login stored in preferences.
				ownerUid = PreferencesToolkits.getLastLoginUid(
						MyApplication.getInstance());
			}
			if (ownerUid == null || ownerUid.isEmpty()) {
				Log.d(tag, "【FriendsViewModel】无法获取用户UID，跳过本地数据库加载");
				return;
			}

			Log.d(tag, "【FriendsViewModel】内存中无好友数据，尝试从本地数据库加载（ownerUid=" + ownerUid + "）");
			cache.loadFriendsFromLocal(ownerUid);
		} catch (Exception e) {
			// Errors are logged and not rethrown, so reloadContact still posts whatever the cache
			// holds.
			Log.w(tag, "【FriendsViewModel】tryLoadFriendsFromLocalDBIfNeeded 出错: " + e.getMessage(), e);
		}
	}

	public MutableLiveData getChangeLiveData() {
		return changeLiveData;
	}

	public MutableLiveData<java.util.List> getFriendsLiveData()
	{
		return friendsLiveData;
	}

	/**
	 * Requests made while a reload is pending are not submitted separately; they are counted and
	 * the running reload is followed by one more reload that covers them.
	 */
	public void reloadFriendsData() {
		Log.i(tag, "@@@@【FriendsViewModel】reloadFriendsData正在被调用。。。。");

		// 只有上一次重刷执行完成后才提交新的
		if (pendingReloadCount.getAndIncrement() > 0) {
			return;
		}

		// Only the call that moves the count from 0 to 1 gets here; later calls just raise the
		// count until reloadContact subtracts what it has covered.
		BackgroundExecutor.execute(()->this.reloadContact());
	}

	@Override
	protected void onCleared()
	{
		super.onCleared();
		Log.i(tag, "@@@@【FriendsViewModel】onCleared被调用了！");

		// 彻底停掉好友在线状态数据的被观察事件
		try
		{
			// Each observer is removed in its own try block, so a failure here still lets the
			// roster observer below be removed.
			UserEntity.removeLiveStatusChangeObs(liveStatusObserver);
		}
		catch (Exception e)
		{
			android.util.Log.w(tag, "【FriendsViewModel】清理在线状态观察者时出错: " + e.getMessage());
		}

		// 彻底停掉好友数据的被观察事件
		try
		{
			// The chain is checked link by link so that clearing while the app's helpers are gone
			// skips removal instead of failing.
			if (listDataObserver != null
					&& MyApplication.getInstance() != null
					&& MyApplication.getInstance().getAppHelper() != null
					&& MyApplication.getInstance().getAppHelper().getFriendCache() != null
					&& MyApplication.getInstance().getAppHelper().getFriendCache().getFriends() != null)
			{
				MyApplication.getInstance().getAppHelper().getFriendCache().getFriends().removeDataObserver(listDataObserver);
			}
		}
		catch (Exception e)
		{
			android.util.Log.w(tag, "【FriendsViewModel】清理好友数据观察者时出错: " + e.getMessage());
		}
	}
}
