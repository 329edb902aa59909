/*
 * Base activity that loads its initial data in a background task and passes the result to subclass
 * callbacks. By default onCreate starts a load with a waiting dialog. LoadDataTask runs doLoad off
 * the main thread. Its onSuccess sends an unsuccessful DataFromServer result to onLoadFailed and
 * then passes every result to onDataLoaded.
 */
package com.selsatec.android.widget;

import android.os.Bundle;

import com.selvanor.framework.dto.DataFromServer;

import app.ui.LoadingTask;

/**
 * 初始数据异步加载的Activity基类。
 */
public abstract class DataLoadableActivity extends ActivityRoot {
	
	
	/**
	 * Read once in onCreate, so setAutoLoad(false) only takes effect if it is called before
	 * super.onCreate runs.
	 */
	private boolean autoLoad = true;
	
	/**
	 * 执行调用某个接口的异步任务。
	 * @param showWaitingDailog 是否显示一个遮罩对话框阻止用户操作。
	 * @param params 要传给onload方法的具体参数。
	 */
	public void executeLoad(boolean showWaitingDailog, String... params) {
		// 刷新数据
		new LoadDataTask(showWaitingDailog).execute(params);
	}
	
	/**
	 * 显示一个等待对话框后启动异步数据加载。
	 * @param params onload方法的具体参数。
	 */
	public void loadData(String... params) {
		// 刷新数据
		executeLoad(true, params);
	}
	
	/**
	 * 加载数据。
	 * 注意不必直接调用本方法，要加载请调用loadData。
	 */
	protected abstract DataFromServer doLoad(String... params);

	protected abstract void onDataLoaded(Object result);

	protected void onLoadFailed(Object result) {
		// 默认行为是关闭
		finish();
	}

	public boolean isAutoLoad() {
		return this.autoLoad;
	}

	public void setAutoLoad(boolean auto) {
		this.autoLoad = auto;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.isAutoLoad())
			this.loadData();
	}

	
	// =========== 异步任务定义区 =============
	private class LoadDataTask extends LoadingTask {
		public LoadDataTask(boolean showWaitingDailog) {
			super(DataLoadableActivity.this);
			setShowDialog(showWaitingDailog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchData((String[])params);
		}
		
		@Override
		protected void onSuccess(Object resObj) {
			// A null or non-DataFromServer result skips the failure check. onDataLoaded below
			// still runs for every result, even after the default onLoadFailed has called
			// finish().
			if (resObj != null && resObj instanceof DataFromServer) {
				// 如果加载失败，则交给onLoadFailed()处理
				DataFromServer df = (DataFromServer)resObj;
				if (!df.isSuccess()) {
					onLoadFailed(resObj);
				}
			}

			onDataLoaded(resObj);
		}
		
		protected DataFromServer fetchData(String... params) {
			return doLoad(params);
		}
	}
}
