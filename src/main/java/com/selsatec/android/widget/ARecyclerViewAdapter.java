/*
 * Base RecyclerView adapter that owns the item list, the item layout id and optional click and
 * long-click callbacks. The constructor fills the list from initListData and registers a data
 * observer, so each notify call triggers onListDataChanged. onBindViewHolder attaches click
 * handlers that report the holder's current position. getItem and isSelectable check positions
 * against getItemCount.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 列表 adapter 的基类：持有列表数据、列表项布局和单击/长按回调。
 * <p>
 * 子类实现 onCreateViewHolder / onBindViewHolder（须调用 super.onBindViewHolder 以绑定单击和长按事件），
 * 可重写 {@link #initListData()} 提供初始数据，重写 {@link #onListDataChanged()} 在每次数据变动
 * （notifyXxx）后刷新空数据提示等界面。
 */
public abstract class ARecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** 列表项被单击的回调 */
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/** 列表项被长按的回调 */
	public interface ItemLongClickListener
	{
		/** @return true表示已消费了本次长按 */
		boolean onItemLongClick(int position);
	}

	protected Activity context = null;
	protected LayoutInflater layoutInflater = null;
	/** 列表项的布局资源id */
	protected int itemLayoutId;
	/** 列表数据 */
	protected List listData = null;

	private ItemClickListener itemClickListener = null;
	private ItemLongClickListener itemLongClickListener = null;

	public ARecyclerViewAdapter(Activity context, int itemLayoutId, ItemClickListener itemClickListener)
	{
		this(context, itemLayoutId, itemClickListener, null);
	}

	public ARecyclerViewAdapter(Activity context, int itemLayoutId
			, ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemLayoutId = itemLayoutId;
		this.itemClickListener = itemClickListener;
		this.itemLongClickListener = itemLongClickListener;
		// Called from the constructor before the subclass's own fields are initialized, so an
		// override must not rely on them.
		this.listData = initListData();
		// A null from an override is replaced by an empty list.
		if(this.listData == null)
			this.listData = new ArrayList();

		// 每次数据变动后通知子类（如刷新空数据提示）
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				onListDataChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount)
			{
				onListDataChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount)
			{
				onListDataChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount)
			{
				onListDataChanged();
			}
		});
	}

	/**
	 * 提供列表的初始数据（在构造时调用一次），默认为空列表。
	 */
	protected List initListData()
	{
		return new ArrayList();
	}

	/**
	 * 列表数据变动（notifyDataSetChanged 等）后被调用，默认什么也不做。
	 */
	protected void onListDataChanged()
	{
	}

	/**
	 * 绑定列表项的单击和长按事件，子类重写时须先调用本方法。
	 */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		if(itemClickListener != null)
		{
			holder.itemView.setOnClickListener(v -> {
				// The position is read at click time rather than captured at bind, so earlier
				// inserts or removals do not shift it. NO_POSITION during a pending layout is
				// ignored.
				int pos = holder.getAdapterPosition();
				if(pos != RecyclerView.NO_POSITION)
					itemClickListener.onItemClick(pos);
			});
		}
		if(itemLongClickListener != null)
		{
			holder.itemView.setOnLongClickListener(v -> {
				int pos = holder.getAdapterPosition();
				// A long press on a pending position returns false, so it is not consumed.
				return pos != RecyclerView.NO_POSITION && itemLongClickListener.onItemLongClick(pos);
			});
		}
	}

	@Override
	public int getItemCount()
	{
		return listData == null ? 0 : listData.size();
	}

	/** @return 指定位置的列表项数据，位置无效时返回null */
	public Object getItem(int position)
	{
		// Out-of-range positions, including -1, return null instead of throwing.
		return isSelectable(position) ? listData.get(position) : null;
	}

	/** @return 指定位置是否对应一个有效的列表项 */
	public boolean isSelectable(int position)
	{
		return position >= 0 && position < getItemCount();
	}

	public List getListData()
	{
		return listData;
	}

	/** 换成新的列表数据（调用方随后须调用notifyDataSetChanged刷新界面） */
	public void setListData(List listData)
	{
		// The given list is kept by reference and no notification is sent here.
		this.listData = listData;
	}

	public Activity getContext()
	{
		return context;
	}
}
