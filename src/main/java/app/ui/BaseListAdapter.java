/*
 * Base adapter that holds an item list, an inflater and a layout id, and answers count, item and
 * id from that list. The list is filled once from createListData during construction. setData
 * replaces it and removeItem shortens it, and both refresh the attached views.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * ListView / GridView 的 adapter 基类：持有列表数据 {@link #items}、列表项布局 {@link #layoutId}
 * 和用来生成列表项的 {@link #inflater}。子类实现 getView，可重写 {@link #createListData()} 提供初始数据。
 */
public abstract class BaseListAdapter extends BaseAdapter {
	/** 所在的界面（构造时传入的Activity） */
	public Context context;
	protected LayoutInflater inflater;
	/** 列表项的布局资源id */
	protected int layoutId;
	/** 列表数据 */
	protected ArrayList items;

	public BaseListAdapter(Activity context, int layoutId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		// createListData runs inside this constructor, before subclass fields are initialised, so
		// overrides must not rely on those fields.
		this.items = createListData();
		if (this.items == null)
			this.items = new ArrayList();
	}

	/**
	 * 提供列表的初始数据（构造时调用一次），默认为空列表。
	 */
	protected ArrayList createListData() {
		return new ArrayList();
	}

	public ArrayList getItems() {
		return items;
	}

	public ArrayList getData() {
		return items;
	}

	/** 换成新的列表数据并刷新界面（null视为空列表） */
	public void setData(ArrayList items) {
		// The list passed in is kept as it is and not copied, so later changes made by the caller
		// show up in the adapter.
		this.items = items == null ? new ArrayList() : items;
		notifyDataSetChanged();
	}

	/** 删除指定位置的列表项并刷新界面 */
	public void removeItem(int position) {
		// Positions out of range are ignored, and no refresh happens.
		if (position >= 0 && position < items.size()) {
			items.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when items are removed.
		return position;
	}
}
