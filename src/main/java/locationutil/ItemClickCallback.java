/*
 * Callback for a tap on a location list item, given the item's position.
 */
package locationutil;

/**
 * 位置列表的条目点击回调。
 */
public interface ItemClickCallback {
	void onItemClick(int position);
}
