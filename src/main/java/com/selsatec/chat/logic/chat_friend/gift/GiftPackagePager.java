/*
 * Shows the gifts the current user owns as swipeable pages of grids, and switches to an
 * empty-state layout by total quantity. Data arrives through receivedGiftObserver, which outer
 * code registers; its update reads element 1 of an Object[] as GiftInPackageMeta and calls
 * showGiftPackage. That builds one GridItem per gift, groups them into pages of
 * AppConfig.giftsPerPage, makes indicators, installs both with setPages and recounts. Each page
 * adapter repeats the recount whenever its data changes. Tapping a cell opens the gift history
 * screen for the logged-in user and that gift's ident.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;
import app.chat.util.ActivityIntents;
import app.ui.GridPanelView;
import app.ui.GridPanelView.BaseGridAdapter;
import app.ui.GridPanelView.GridItem;
import app.ui.GridPanelView.GridItemHandler;
import util.GiftDataMap;
import util.StringUtils;

import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackage;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼物包裹界面。
 * <p>
 * 此界面将以“翻页”形式来显示当前用户“拥有的”礼物。
 * <p>
 * 此界面包含了自已的子界面（即网格布局）、数据的适配器以及用户点击后的处理。
 * 
 */
public abstract class GiftPackagePager extends SimpleViewPager
{
	/** 此界面实例所运行时的activity实例：创建GridView时需要的context对象。 */
	protected Activity activity = null;

	
	/**
	 * 此构造器用于构建礼物包裹布局实例。
	 * 
	 * @param activity 界面运行activity容器实例
	 */
	public GiftPackagePager(Activity activity)
	{
		// Uses the package-specific pager layout, whose root also holds the pager and empty-state
		// containers that updateEmptyState switches.
		super(activity, R.layout.chatting_gift_package_viewpager
				, R.id.chatting_gift_package_viewpager_layoutBottom
				, R.id.chatting_gift_package_viewpager_viewPager);
		this.activity = activity;
	}

	
	/**
	 * 创建GridView中分页中的每个单格的回调处理代码。
	 * 
	 * 注意：每个分页中的任意格中的代码都是相同的，因此这里为所有“格”提供一段参考代码。
	 * 
	 */
    protected GridItemHandler createItemCallback(final Activity activity, Object item_value)
    {
		// One handler is made per item and bound to its GiftInPackage; on tap it forwards only
		// GiftInPackage values and ignores null or other types.
		GridItemHandler itemHandler = new GridItemHandler(item_value)
		{
			// 点击选定项时执行
			@Override
			public void onSelected(Object value)
			{
				if(value != null && value instanceof GiftInPackage)
				{
					GiftInPackage gip = (GiftInPackage)value;
					onGiftSelected(gip);
				}
			}
		};
		
		return itemHandler;
	}

    
	//--创建分页GridView内容
	protected GridPanelView createGridAdapter(final Activity activity, ArrayList<GridItem> items)
	{
		// Each page becomes its own GridPanelView with a GiftPackageCell adapter;
		// getAllGiftsQuantity casts to that adapter type.
		GridPanelView gridPanel = new GridPanelView(activity, R.layout.chatting_gift_package_gridview
				, R.id.chatting_gift_package_gridview_id, R.layout.chatting_gift_package_gridview_item
				, R.id.chatting_gift_package_gridview_item_nameView, R.id.chatting_gift_package_gridview_item_imageView
				,items)
		{
			@Override
			protected BaseGridAdapter createAdapter(Activity ctx, int layout_id, int nameViewId
					, int imageViewId, ArrayList<GridItem> data)
			{
				GiftPackageCell gridviewAdapter = new GiftPackageCell(ctx
						, layout_id, nameViewId, imageViewId)
				{
					// 当单格内容更新时：同时更新礼物总数的显示
					@Override
					public void notifyDataSetChanged()
					{
						// The base refresh runs first, then the total over all pages, not just
						// this one, decides the empty state and reaches onQuantityChanged.
						super.notifyDataSetChanged();
						updateEmptyState(getAllGiftsQuantity());
					}
				};

				gridviewAdapter.setData(data);
				return gridviewAdapter;
			}
		};
		
		return gridPanel;
	}


	/**
	 * 礼物被选定时的处理：为当前登录用户启动该礼物对应的界面。
     *
     * @param selectedGiftInPackage 选定了的礼物信息对象
     */
	protected void onGiftSelected(GiftInPackage selectedGiftInPackage)
	{
		// A null selection or no logged-in user does nothing and shows no message.
		if(selectedGiftInPackage != null)
		{
			// 获得当前登录用户的UID
			UserEntity loginUser = MyApplication.getApp(this.activity).getAppHelper().getCurrentUser();
			if(loginUser != null)
			{
				String userUid = loginUser.getUser_uid();
				String giftIdent = selectedGiftInPackage.getGift_ident();
		    	// Passes the user uid and then the gift ident, which GiftsHistoryActivity reads
		    	// back as its two intent arguments in that order.
		    	this.activity.startActivity(
		    			ActivityIntents.createGiftsHistoryIntent(this.activity, userUid, giftIdent));
			}
		}
	}
	
		
	/**
	 * 返回当前的所有分页中“礼物包裹”中的全部礼物数数量。
	 * 
	 * @return 礼物总数
	 */
	public int getAllGiftsQuantity()
	{
		// Sums quantities over every page from getViews(); e.g. page totals 7 and 2 give 9. Each
		// page must be a GridPanelView whose adapter is a GiftPackageCell, or the casts throw
		// ClassCastException.
		int totalCount = 0;
		ArrayList<View> views = this.getViews();
		for(View view : views)
		{	
			GridPanelView gpv = (GridPanelView) view;
			GiftPackageCell adapter =(GiftPackageCell)gpv.getGridViewAdapter();
            int count = adapter.getTotalQuantity();

			// 累加各页的礼物数量
            totalCount += count;
		}
		
		return totalCount;
	}
	
	
	/**
	 * 根据新的礼物包裹元数据创建或更新礼物包裹界面。
	 * 
	 * @param activity
	 * @param gipm
	 */
	public void showGiftPackage(Activity activity, GiftInPackageMeta gipm)
	{
		// Page size comes from AppConfig.giftsPerPage. It must be positive, because
		// groupIntoPages computes i % pageItemSize.
		int pageItemSize = AppConfig.giftsPerPage;

		// 准备界面中的数据项（每一个对应一个元数据）
		ArrayList<GridItem> items = buildGiftItems(activity, gipm);		
		// 按每页pageItemSize项来组合显示“礼物包裹”中的所有礼物数据项
		ArrayList<View> pages = 
				groupIntoPages(activity, items, pageItemSize);
		// 生成指示器（小圆点图标集合）
		ArrayList<View> indicators = buildIndicators(activity, items.size() , pageItemSize);

		// Replaces the pager contents; pages and indicators are computed from the same item count
		// and page size.
		setPages(pages,indicators);
		
		// Runs after setPages, so getAllGiftsQuantity walks getViews() only after the new pages
		// are handed over.
		updateEmptyState(getAllGiftsQuantity());
	}
	
	
	protected ArrayList buildGiftItems(Activity activity, GiftInPackageMeta gipm)
	{
		// Items follow the order of GiftDataMap.keys(), and every value is cast to GiftInPackage,
		// so the map must hold only that type.
		ArrayList<GridItem> items = new ArrayList<GridItem>();

		GiftDataMap gipmd = gipm.getGiftsInPackageData();
		ArrayList<String> uids = gipmd.keys();
		for(String uid : uids)
		{
			GiftInPackage gip = (GiftInPackage)gipmd.get(uid);
			GridItem item = new GridItem(createItemCallback(activity, gip), gip.getGift_name(), null);
			items.add(item);
		}

		return items;
	}
	
	
	
	/**
	 * 用于礼物包裹界面分页中的单格适配器。
	 * 
	 */
	private abstract class GiftPackageCell extends BaseGridAdapter
	{
		protected final int nameViewId, imageViewId;

		public GiftPackageCell(Activity ctx, int _layout_id, int nameViewId, int imageViewId)
		{
			super(ctx, _layout_id, nameViewId, imageViewId);
			this.nameViewId = nameViewId;
			this.imageViewId = imageViewId;
		}

		/**
		 * 用于支持在外部获取本实例下的礼物数量
		 * 
		 */
		public int getTotalQuantity()
		{
			// Counts owned units, not cells: items with quantities 2 and 5 give 7. A null list or
			// null entries add nothing.
			int totalCount = 0;
			if(items != null)
			{
				for(Object o : items)
				{
					GridItem item = (GridItem)o;
					if(item != null)
						totalCount += ((GiftInPackage)item.getValue()).getQuantity();					
				}
			}
			
			return totalCount;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			// Inflates only without a recycled view; all four fields are rebound every time so a
			// reused cell shows its own gift.
			boolean forInit = convertView == null;
			GridItem item = (GridItem)items.get(position);
			GiftInPackage gip = (GiftInPackage)item.getValue();
			
			if(forInit)
				convertView = inflater.inflate(layoutId, null);
			
			TextView descView= (TextView) convertView.findViewById(nameViewId);
			ImageView imgView = (ImageView) convertView.findViewById(imageViewId);
			TextView priceView  = (TextView) convertView.findViewById(R.id.chatting_gift_package_gridview_item_priceView);
			TextView countView  = (TextView) convertView.findViewById(R.id.chatting_gift_package_gridview_item_countView);
			
			descView.setText(gip.getGift_name());
			GiftsMeta.showGiftDrawable(context, imgView, gip.getRes_drawable_id());
			priceView.setText(String.valueOf(gip.getPrice()));
			countView.setText(String.valueOf(gip.getQuantity()));
			return convertView;
		}
	}	

	
	//--查询“拥有”的礼物结果回调类
	//
	private Observer receivedGiftObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			// The notification data must be an Object[] with the GiftInPackageMeta at index 1, or
			// the casts throw; every page is then rebuilt from scratch.
			GiftInPackageMeta gipm = (GiftInPackageMeta)((Object[])data)[1];
			//收到服务器层发来的礼物数量信息，刷新礼物包裹界面
			showGiftPackage(activity, gipm);
		}
	};

	
	/**
	 * 
	 * @return 本实例观察者的引用实例，以便外层可以实现观察者注册和取消注册
	 */
	public Observer getReceivedGiftObserverForGiftToolsUI()
	{
		// Returns the same instance each time, so registering and unregistering with it pair up.
		return receivedGiftObserver;
	}
	
	
	protected ArrayList buildIndicators(Activity activity, int itemCount, int pageItemSize)
	{
		ArrayList<View> indicators = new ArrayList<View>();

		// 构建指示器
		int indicatorCount = StringUtils.pageCount(itemCount, pageItemSize);
		// One indicator per page count from StringUtils.pageCount; each swaps between the selected
		// and unselected drawables when setIndicatorSelected is called.
		for(int i = 0; i < indicatorCount; i++)
		{
			ImageView imgV = new DefaultPaggerIndicatorImageView(activity)
			{
				@Override
				public void setIndicatorSelected(boolean selected)
				{
					if(selected)
						this.setImageResource(R.drawable.chatting_morefunc_pager_indicator_selected_icon);
					else
						this.setImageResource(R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			};
			indicators.add(imgV);
		}			
		
		return indicators;
	}
	
	
	protected ArrayList groupIntoPages(Activity activity, ArrayList<GridItem> items, int pageItemSize)
	{
		ArrayList<View> pages = new ArrayList<View>();

		// 分页填充数据项
		ArrayList<GridItem> pageItems = null;
		// Walks the items once; a new list starts at each multiple of pageItemSize and the
		// previous list becomes a page. With 10 items and size 8: i=0 starts a list, i=8 closes a
		// page of 8, and i=9 is last and closes a page of 2. No items gives no pages.
		for(int i = 0 ; i < items.size() ; i++)
		{
			// 重新new一个新的page，以便处理分页
			if(i % pageItemSize == 0)
			{
				if(pageItems != null)
					pages.add(createGridAdapter(activity, pageItems));
				pageItems = new ArrayList<GridItem>();
			}
			pageItems.add(items.get(i));

			// 最后一个分页（虽然不一定已经放满其容量）
			if(i == items.size() -1)
				pages.add(createGridAdapter(activity, pageItems));
		}
		
		return pages;
	}
	
	
	// 礼物总数变化时的回调
	protected abstract void onQuantityChanged(int totalCount);
	/**
	 * 更新礼物包裹空状态ui显示（如果没有礼物，将使空状态布局显示）。
	 * 
	 * @param totalCount
	 */
	public void updateEmptyState(int totalCount)
	{
		// The subclass hook runs before the layouts are switched, for every count including zero.
		onQuantityChanged(totalCount);

		View rl = rootView.findViewById(R.id.chatting_gift_package_viewpager_rl);
		View ll = rootView.findViewById(R.id.chatting_gift_package_null_ll);
		// Any count above zero shows the pager container; zero or less hides it and shows the
		// empty-state layout.
		if (totalCount > 0)
		{
			rl.setVisibility(View.VISIBLE);
			ll.setVisibility(View.GONE);
		}
		else
		{
			rl.setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);
		}
	}
}
