package app.ui;

/**
 * 网格面板中某一格被选定时的回调。
 */
public interface GridItemCallback {
	/**
	 * @param data 该格对应的数据
	 */
	void onSelected(Object data);
}
