/*
 * Controls the chat screen's "+" toolbox panel. show builds the menu page once from the subclass's
 * createMenuItems, four items per row, and reuses it afterwards. toggle, hide and isShowing work
 * off the page and its container's visibility. Each item's grid handler calls back onItemClick
 * with that item's id.
 */
package app.chat.toolbox;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.selsatec.chat.logic.chat_root.ui.ChatPlusMenuPageLayout;

import java.util.ArrayList;

import app.ui.GridPanelView;

/**
 * 聊天界面底部“+”工具箱面板：首次显示时按 {@link #createMenuItems()} 生成菜单格，
 * 点击某一格时回调 {@link #onItemClick(int)}。
 */
public abstract class ToolboxController
{
	/** 每行的菜单格数 */
	private static final int COLUMNS = 4;

	protected Activity activity;
	private final FrameLayout container;
	private ChatPlusMenuPageLayout page = null;

	public ToolboxController(Activity activity, FrameLayout container)
	{
		this.activity = activity;
		this.container = container;
	}

	/** @return 菜单项（{@link #createMenuItem(int, String, int)}的结果） */
	protected abstract ArrayList createMenuItems();

	/** 菜单项被点击。 */
	protected abstract void onItemClick(int id);

	/**
	 * @param id 菜单项id（回调给onItemClick）
	 * @param iconId 图标编号
	 */
	protected ChatPlusMenuPageLayout.PageItem createMenuItem(final int id, String text, int iconId)
	{
		// The id captured here is what onItemClick receives when the cell is selected.
		GridPanelView.GridItem item = new GridPanelView.GridItem(new GridPanelView.GridItemHandler(id)
		{
			@Override
			public void onSelected(Object data)
			{
				onItemClick(id);
			}
		}, text, null);
		return ChatPlusMenuPageLayout.createItem(activity, item, iconId);
	}

	public boolean isShowing()
	{
		// Before the first show no page exists, so the panel counts as hidden even if the
		// container is visible.
		return page != null && container.getVisibility() == View.VISIBLE;
	}

	public void show()
	{
		// Subclass items are created only on the first show and are not rebuilt later.
		if (page == null)
		{
			page = new ChatPlusMenuPageLayout(activity);
			page.populate(createMenuItems(), COLUMNS);
			container.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		page.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		if (page != null)
			page.setVisibility(View.GONE);
		container.setVisibility(View.GONE);
	}

	public void closeToolbox()
	{
		hide();
	}

	public void toggle()
	{
		if (isShowing())
			hide();
		else
			show();
	}
}
