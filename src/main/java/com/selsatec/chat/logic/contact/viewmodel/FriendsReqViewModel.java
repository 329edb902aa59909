/*
 * Exposes the unread friend request count as LiveData. On construction it registers an observer on
 * the app's friend request provider, and each notification is posted to the LiveData;
 * reloadUnreadCountData posts the provider's current value on demand. Both paths use postValue, so
 * they may run on any thread and observers get the value on the main thread. onCleared removes the
 * observer so later notifications no longer reach a cleared ViewModel.
 */
package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;

import java.util.Observable;
import java.util.Observer;

public class FriendsReqViewModel extends ViewModel
{
	private static final String TAG = FriendsReqViewModel.class.getSimpleName();

	private MutableLiveData unreadCountLiveData = null;
	private Observer unreadCountObserver = null;

	public FriendsReqViewModel()
	{
		super();
		initLiveData();
	}

	private void initLiveData()
	{
		Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData被调用了！");
		// Each field is created only while null, so the observer is registered once per ViewModel.
		if (unreadCountLiveData == null)
		{
			unreadCountLiveData = new MutableLiveData();
		}

		if(unreadCountObserver == null)
		{
			this.unreadCountObserver = (Observable o, Object arg) -> FriendsReqViewModel.this.onUnreadCountChanged(o, arg);

			MyApplication.getInstance().getAppHelper().getFriendsReqProvider().addObserver(unreadCountObserver);
			Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData中.addUnreadChangedObserver(this.unreadCountChangedObserver)！");
		}
	}

	private void onUnreadCountChanged(Observable o, Object arg)
	{
		// A null argument counts as 0; any other argument is cast to int, so it must be an
		// Integer.
		int changedValue = (arg != null?(int)arg:0);

		Log.i(TAG, "@@@@5【FriendsReqModel】好友请求数有变动（unreadCount="+changedValue+"），马上通过postValue通知ui！");

		unreadCountLiveData.postValue(changedValue);
	}

	public int getUnreadCount()
	{
		// Reads the provider directly rather than the LiveData, so it returns a value even before
		// any notification has arrived.
		return MyApplication.getInstance().getAppHelper().getFriendsReqProvider().get();
	}

	public MutableLiveData<Integer> getUnreadCountLiveData()
	{
		return unreadCountLiveData;
	}

	public void reloadUnreadCountData() {
		Log.i(TAG, "@@@@【FriendsReqViewModel】reloadUnreadCountData正在被调用。。。。");

		int unreadCount = getUnreadCount();

		if (unreadCountLiveData != null) {
			unreadCountLiveData.postValue(unreadCount);
		}
	}

	@Override
	protected void onCleared()
	{
		super.onCleared();

		Log.i(TAG, "@@@@5【FriendsReqModel】onCleared被调用了！");
		try {
			// 彻底停掉live数据的被观察事件
			if (unreadCountObserver != null) {
				// Each link of the chain is checked so clearing while the app's helpers are
				// missing skips removal; anything thrown is logged, not rethrown.
				if (MyApplication.getInstance() != null
						&& MyApplication.getInstance().getAppHelper() != null
						&& MyApplication.getInstance().getAppHelper().getFriendsReqProvider() != null) {
					MyApplication.getInstance().getAppHelper().getFriendsReqProvider()
							.removeObserver(unreadCountObserver);
				}
			}
		} catch (Exception e) {
			android.util.Log.w(TAG, "【FriendsReqModel】清理观察者时出错: " + e.getMessage());
		}
	}
}
