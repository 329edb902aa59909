/*
 * Provides a LinearLayout that, during construction, inflates a layout, finds a GridView in it and
 * binds an adapter that a subclass builds in createAdapter. Clicks go through
 * GridItemClickListener. It reads the GridItem at the clicked position, gives that item's
 * GridItemHandler the AdapterView as its parent, then calls onSelected with the handler's data.
 * GridItem holds a handler, text and icon, and copies the handler's data into its value.
 * BaseGridAdapter adds column and row counts and a selection index to BaseListAdapter.
 */
package app.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class GridPanelView extends LinearLayout {
	protected GridView gridView;
	protected LayoutInflater inflater;
	protected View view;

	public GridPanelView(Activity ctx, int viewLayoutId, int gridViewId, int gridItemLayoutId, int pageNumColumns, int pageNumRows, ArrayList data) {
		this(ctx, null, viewLayoutId, gridViewId, gridItemLayoutId, pageNumColumns, pageNumRows, data);
	}

	public GridPanelView(Activity ctx, AttributeSet attrs, int viewLayoutId, int gridViewId, int gridItemLayoutId, int pageNumColumns, int pageNumRows, ArrayList data) {
		super(ctx);
		inflater = LayoutInflater.from(ctx);
		// Inflated without a root, so the layout's own root params are dropped and replaced by the
		// ones given in addView.
		view = inflater.inflate(viewLayoutId, null);
		// -1 is MATCH_PARENT for width and height, so the inflated view fills this panel.
		addView(view, new LayoutParams(-1, -1));
		gridView = (GridView) view.findViewById(gridViewId);
		// bindAdapter, and through it createAdapter, runs inside this superclass constructor,
		// before subclass field initialisers have run, so overrides cannot rely on subclass
		// fields.
		this.bindAdapter(ctx, gridView, viewLayoutId, gridViewId, gridItemLayoutId, pageNumColumns, pageNumRows, data);
	}

	/**
	 * 创建列表适配器.<br>
	 * 覆盖本方法，以实现列表的操作.
	 * 
	 * @param ctx
	 * @param gridItemLayoutId
	 * @param pageNumColumns
	 * @param pageNumRows
	 * @param data
	 * @return BaseGridAdapter
	 */
	protected abstract BaseGridAdapter createAdapter(Activity ctx, int gridItemLayoutId, int pageNumColumns, int pageNumRows, ArrayList<GridItem> data);

	/**
	 * 绑定列表adapter.
	 * 
	 * @param ctx
	 * @param gridView
	 * @param viewLayoutId
	 * @param gridViewId
	 * @param gridItemLayoutId
	 * @param pageNumColumns
	 * @param pageNumRows
	 * @param data
	 */
	protected void bindAdapter(Activity ctx, GridView gridView, int viewLayoutId, int gridViewId, int gridItemLayoutId, int pageNumColumns, int pageNumRows, ArrayList data) {
		BaseGridAdapter adapter = this.createAdapter(ctx, gridItemLayoutId, pageNumColumns, pageNumRows, data);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new GridItemClickListener());
	}

	/**
	 * 取得适配器.
	 * @return BaseGridAdapter
	 */
	public BaseGridAdapter getGridViewAdapter() {
		// Casts the grid's current adapter back; an adapter of another type set later would throw
		// ClassCastException here.
		return (BaseGridAdapter) this.gridView.getAdapter();
	}

	/**
	 * 取得列表.
	 * @return GridView
	 */
	public GridView getGridview() {
		return this.gridView;
	}
	
	/**
	 * 给列表赋值.<br>
	 * 注意：覆盖本方法，以实现列表的操作.
	 * @param data List
	 */
	public void setListData(ArrayList<GridItem> data) {
		// Replaces the items through whatever adapter the grid holds, normally the one bound at
		// construction.
		this.getGridViewAdapter().setData(data);
	}

	public static class GridItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Every adapter item is assumed to be a GridItem; the cast fails otherwise.
			GridItem gridItem = (GridItem) (parent.getItemAtPosition(position));
			GridItemHandler gridItemHandler = gridItem.getItem();
			// 设置调用方
			gridItemHandler.setParent(parent);
			gridItemHandler.onSelected(gridItemHandler.getData());
		}
	}
	
	public static class GridItem {
		private String text = null;
		private Drawable icon = null;
		private Object value = null;
		private GridItemHandler item;

		public GridItem(GridItemHandler item, String text, Drawable icon) {
			this.item = item;
			// item must be non-null, since getData is called on it here; value is fixed at
			// construction from the handler's data.
			this.value = item.getData();
			this.text = text;
			this.icon = icon;
		}
		
		public String getText() {
			return this.text;
		}
		
		public GridItemHandler getItem() {
			return this.item;
		}
		
		public Object getValue() {
			return this.value;
		}
	}
	
	public static abstract class GridItemHandler implements GridItemCallback {
		private Object data;
		// 显示在哪个列表上
		protected AdapterView parent;

		public GridItemHandler(Object data) {
			this.data = data;
		}

		@Override
		public abstract void onSelected(Object data);

		public Object getData() {
			return this.data;
		}

		public void setParent(AdapterView parent) {
			this.parent = parent;
		}
	}

	public static abstract class BaseGridAdapter extends BaseListAdapter {
		/**
		 * -1 stands for no selected cell; columns and rows are only stored for subclasses.
		 */
		protected int selectedPosition = -1;
		protected int columns;
		protected int rows;

		public BaseGridAdapter(Activity ctx, int gridItemLayoutId, int columns, int rows) {
			super(ctx, gridItemLayoutId);
			this.columns = columns;
			this.rows = rows;
		}

	}
}
