/*
 * Base for gift grids built directly from a GiftsMeta list, used for sending a gift and for asking
 * for one. showGifts makes one GridItem per gift, cuts them into pages of AppConfig.giftsPerPage,
 * builds the page indicators and installs both with setPages. Each item's handler forwards a
 * tapped Gift to the abstract onGiftChosen. Subclasses supply each page view through
 * createGridAdapter and may override the empty onGiftSelected hook, which they call after a gift
 * action.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import app.config.AppConfig;
import app.ui.GridPanelView;
import app.ui.GridPanelView.BaseGridAdapter;
import app.ui.GridPanelView.GridItem;
import app.ui.GridPanelView.GridItemHandler;
import util.GiftDataMap;
import util.StringUtils;

import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.ArrayList;

/**
 * 直接在礼物界面中显示礼物列表的基类。
 * 此类适用于可以直接看到礼物列表的情形：如“想要”、“送礼”等。
 */
public abstract class GiftViewPager extends SimpleViewPager
{
	/** 此界面实例所运行时的activity实例：创建GridView时需要的context对象。 */
	protected Activity activity;
	/**
	 * Uid of the friend the subclasses send gifts to or request gifts from.
	 */
	protected String friendUid;
	
	
	
	public GiftViewPager(Activity activity, String friendUid, int layoutViewId, int layoutBottomId, int viewPageId)
	{
		super(activity, layoutViewId, layoutBottomId, viewPageId);
		this.activity = activity;
		this.friendUid = friendUid;
	}

	
	/**
	 * 创建GridView中分页中的每个单格的回调处理代码。
	 * <p>
	 * 注意：每个分页中的任意格中的代码都是相同的，因此这里为所有“格”提供一段参考代码。
	 *
	 */
	protected GridItemHandler createItemCallback(final Activity activity, Object itemValue)
	{
		// Each item gets its own handler bound to its Gift; taps on null or non-Gift values are
		// ignored.
		GridItemHandler itemHandler = new GridItemHandler(itemValue)
		{
			// 点击选定项时执行
			@Override
			public void onSelected(Object value)
			{
				if(value != null && value instanceof Gift)
				{
					// 礼物被选定后的处理逻辑
					Gift gift = (Gift)value;
					onGiftChosen(gift);
				}
			}
		};
		return itemHandler;
	}


	protected abstract GridPanelView createGridAdapter(Activity activity, ArrayList<GridItem> items);


	/**
	 * Empty by default; both subclasses call it from a CallRecordHelper observer once the gift
	 * message is sent.
	 */
	protected void onGiftSelected(Gift selectedGift)
	{
	}

	protected abstract void onGiftChosen(Gift gift);

	/**
	 * 根据礼物元数据创建或更新礼物界面。
	 *
	 * @param activity
	 * @param gm
	 */
	public void showGifts(Activity activity, GiftsMeta gm)
	{
		// Page size comes from AppConfig.giftsPerPage and must be positive, because
		// groupIntoPages divides by it.
		int pageItemSize = AppConfig.giftsPerPage;

		// 准备界面中的数据项（每一个对应一个元数据）
		ArrayList<GridItem> items = buildGiftItems(activity, gm);
		// 按每页pageItemSize项来组合显示所有礼物数据项
		ArrayList<View> pages =
				groupIntoPages(activity, items, pageItemSize);
		// 生成指示器（小圆点图标集合）
		ArrayList<View> indicators = buildIndicators(activity, items.size() , pageItemSize);

		// Replaces any earlier pages; pages and indicators come from the same item count and page
		// size.
		setPages(pages,indicators);
	}


	protected ArrayList buildGiftItems(Activity activity, GiftsMeta gm)
	{
		ArrayList<GridItem> items = new ArrayList<GridItem>();

		// Items follow GiftDataMap.keys() order, and every value is cast to Gift.
		GiftDataMap gipmd = gm.getGiftsData();
		ArrayList<String> uids = gipmd.keys();
		for(String uid : uids)
		{
			Gift gip = (Gift)gipmd.get(uid);
			GridItem item = new GridItem(createItemCallback(activity, gip), gip.getGift_name(), null);
			items.add(item);
		}

		return items;
	}


	protected ArrayList buildIndicators(Activity activity, int itemCount, int pageItemSize)
	{
		ArrayList<View> indicators = new ArrayList<View>();

		// 构建指示器
		int indicatorCount = StringUtils.pageCount(itemCount, pageItemSize);
		// One indicator per page count, each switching its drawable on selection.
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
		// With 5 items and size 2 the pages hold 2, 2 and 1; an empty list gives no pages.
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

}
