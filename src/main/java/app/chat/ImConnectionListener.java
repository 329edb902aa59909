/*
 * Turns IM connection events into app-side actions. A successful connect (code 0) first fires and
 * drops the one-shot login observer, then resets the data cache, reloads the avatar and
 * conversation caches, and starts the online-status and friend-list tasks. A failed connect shows
 * a toast; code 1025 also stops the IM service and shows a dialog. Every connect result and every
 * closed connection notifies the closed observer, which stays registered until it is replaced. A
 * close also clears the avatar cache.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

import app.config.AppComponents;
import app.finance.LoginHelper;
import app.chat.util.PreferencesToolkits;
import session.SessionManager;
import app.im.event.ImConnectionCallback;
import chat.roster.FriendsApi;
import chat.roster.UserOnlineTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * 与IM服务器的连接监听器的默认实现.
 * 
 */
public class ImConnectionListener implements ImConnectionCallback {
	private static final String TAG = "ImConnectionListener";

	/**
	 * Held for the listener's lifetime and used for every string lookup, toast, dialog, preference
	 * write and cache load below.
	 */
	private Context context;
	// IM登录成功后的观察者对象
	private Observer onLoginObserver = null;
	// 连接结果或连接关闭后的观察者对象
	private Observer onClosedObserver = null;

	
	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public ImConnectionListener(Context context) {
		this.context = context;
	}

	/** 登录IM成功后刷新本地缓存并拉取在线状态和好友数据. */
	private void clearSession() {
		AppComponents amc = MyApplication.getInstance().getAppHelper();
		amc.getDataCache().reset();
        // The uid is read after the data cache reset; with no current user, no uid is saved and
        // the avatar cache is loaded without init.
        String lastUid = null;
		if (amc.getCurrentUser() != null) {
			lastUid = amc.getCurrentUser().getUser_uid();
		}
        if (lastUid != null) {
            PreferencesToolkits.saveLastLoginUid(context, lastUid);
            amc.getAvatarCache().init(lastUid);
        }
        amc.getAvatarCache().load(context);

		amc.getConversationCache().load(context);
        // Both tasks are started with empty argument arrays, so they take nothing from this
        // listener but the context.
        new UserOnlineTask(context).execute(new String[0]);
        // 获取好友列表
        new FriendsApi(context).execute(new String[0]);
	}

	/**
	 * 被服务器踢出会话.
	 */
	@Override
	public void onKickedOut(PKickoutInfo kickoutInfo) {
		Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code："
                + kickoutInfo.getCode());
		
		// 给个被踢的提示
		String msgTitle = this.context
				.getString(R.string.kickout_prompt_title);
		// 代码为1时是重复登录，为2时是管理后台踢人
		String msgContent = kickoutInfo.getCode() == 1
				? this.context.getString(
						R.string.kickout_prompt_comtent_duplicate_login)
				: kickoutInfo.getCode() == 2
				? this.context.getString(
						R.string.kickout_prompt_comtent_for_admin)
				: java.text.MessageFormat
				.format(
						this.context.getString(
								R.string.kickout_prompt_comtent_others),
						kickoutInfo.getReason());

		LoginHelper.showErrorDialog(this.context, msgTitle, msgContent);
	}

	/**
	 * 连接IM服务器的返回.
	 * <ul>
	 * <li>0:登录成功</li>
	 * <li>1025:Token信息校验失败</li>
	 * </ul>
	 */
	@Override
	public void onConnectResult(int code) {
		if (code == 0) {
			Log.i(TAG, "连接IM服务器成功！服务端响应码=" + code);

			// 登录成功，则这里观察者执行登录后的后续操作
			if (this.onLoginObserver != null) {
				// The observer gets the code (0) as its argument and is then nulled, so it fires
				// once per registration and must be set again before the next connect.
				this.onLoginObserver.update(null, code);
				this.onLoginObserver = null;
			}
			
			// Runs after the login observer, so the observer's work comes before the caches are
			// reloaded and the tasks start.
			this.clearSession();
		} else {
			// The int code goes through MessageFormat, so a code such as 1025 may appear with
			// locale grouping, for example as 1,025.
			WidgetUtils.showToast(this.context,
					MessageFormat.format(
							this.context.getResources()
									.getString(R.string.login_failure_by_code),
							code), WidgetUtils.ToastType.ERROR);
			
			Log.e(TAG, "与IM服务器连接失败，错误代码：" + code);

			// 当Token校验失败时
			if (code == 1025)
			{
				Log.e(TAG, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");
				
				SessionManager.getInstance().stopImService();
				LoginHelper.showErrorDialog(this.context,
						this.context.getString(R.string.token_invalid_title),
						this.context.getString(R.string.token_invalid_content_for_socket));
			}
		}
		
		// Reached on both outcomes and never nulled, unlike the login observer, so it also fires
		// on later results and closes.
		if (onClosedObserver != null) {
			onClosedObserver.update(null, null);
		}
	}

	/**
	 * 当IM服务器连接已关闭时的回调.
	 */
	@Override
	public void onConnectionClosed(int code) {
		Log.e(TAG, "服务器连接已断开，error：" + code);

		if (this.onClosedObserver != null) {
			this.onClosedObserver.update(null, null);
		}

		// The avatar cache is cleared only after the closed observer has been notified.
		MyApplication.getInstance().getAppHelper().getAvatarCache().clear();
	}
	
	/**
	 * 设置登录成功的观察者.
	 * 
	 * @param observer 观察者对象
	 */
	public void setOnLoginObserver(Observer observer)
	{
		this.onLoginObserver = observer;
	}

	/**
	 * 设置网络关闭时的观察者.
	 * 
	 * @param observer 观察者对象
	 */
	public void setOnClosedObserver(Observer observer) {
		this.onClosedObserver = observer;
	}
}
