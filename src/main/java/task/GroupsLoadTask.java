/*
 * Loads the current user's group data through GroupCache off the main thread. On the main thread
 * it parses the response's return value as a group list and passes that list to the subclass.
 */
package task;

import android.content.Context;

import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 从服务端加载当前用户的群列表，成功时在主线程上交给 onGroupsLoaded。
 */
public abstract class GroupsLoadTask extends BackgroundTask {
	protected final Context context;

	public GroupsLoadTask(Context context) {
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return GroupCache.getCurrentUserData(context);
	}

	@Override
	protected void onPostExecute(Object result) {
		DataFromServer dfs = (DataFromServer) result;
		// A null result, a failed response or a null return value stops here, and onGroupsLoaded
		// is not called. A null result from parseGroupList is dropped the same way.
		if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null) {
			ArrayList groups = HttpRestHelper.parseGroupList((String) dfs.getReturnValue());
			if (groups != null) {
				onGroupsLoaded(groups);
			}
		}
	}

	protected abstract void onGroupsLoaded(ArrayList result);
}
