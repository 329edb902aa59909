/*
 * Builds a bottom-sheet gift panel for one friend chat, with three stacked pages (send, want, my
 * package) where showPage keeps one visible. The constructor wires the pages and tab buttons once.
 * show() registers the package page's received-gift observer, opens the dialog and runs a load
 * task whose callback fills all three pages. Dismissing the dialog clears that shared file-accept
 * observer, so gifts are counted live only between show() and dismissal.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.Observer;

/**
 * 好友聊天的礼物面板：送礼、想要（对该好友）和我的礼物三页，一次显示一页。
 * <p>
 * 每次打开时加载礼物和礼物包裹；打开期间收到的礼物即时计入“我的礼物”。
 */
public class GiftToolsUI
{
	private final Activity activity;
	private final BottomSheetDialog dialog;
	private final GiftForSendPager sendPager;
	private final WantGiftPager wantPager;
	private final GiftPackagePager packagePager;
	/**
	 * Index order matters: element i is shown by the tab at tabIds[i], so 0 is send, 1 is want and
	 * 2 is package.
	 */
	private final SimpleViewPager[] pagers;

	public GiftToolsUI(final Activity activity, String friendUid)
	{
		this.activity = activity;
		dialog = new BottomSheetDialog(activity);
		dialog.setContentView(R.layout.chatting_gift_panel);
		final TextView balanceView = dialog.findViewById(R.id.chatting_gift_panel_balanceView);
		final Button packageTab = dialog.findViewById(R.id.chatting_gift_panel_packageBtn);

		// The balance callback writes each reported balance into the header text, and onGiftSent
		// closes the whole panel.
		sendPager = new GiftForSendPager(activity, friendUid
				, balance -> balanceView.setText(activity.getString(R.string.chatting_gift_panel_balance, balance)))
		{
			@Override
			protected void onGiftSent()
			{
				// 礼物已送出：收起面板，回到聊天中的礼物消息
				dialog.dismiss();
			}
		};
		wantPager = new WantGiftPager(activity, friendUid);
		packagePager = new GiftPackagePager(activity)
		{
			@Override
			protected void onQuantityChanged(int totalCount)
			{
				packageTab.setText(activity.getString(R.string.chatting_gift_panel_package_count, totalCount));
			}
		};

		pagers = new SimpleViewPager[]{sendPager, wantPager, packagePager};
		int[] tabIds = {R.id.chatting_gift_panel_sendBtn, R.id.chatting_gift_panel_wantBtn, R.id.chatting_gift_panel_packageBtn};
		FrameLayout pages = dialog.findViewById(R.id.chatting_gift_panel_pagesFL);
		for (int i = 0; i < pagers.length; i++)
		{
			pages.addView(pagers[i].getRootView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Copied into a final local because the click lambda cannot capture the changing loop
			// variable.
			final int page = i;
			dialog.findViewById(tabIds[i]).setOnClickListener(v -> showPage(page));
		}
		showPage(0);
		// 面板收起后不再接收礼物到达的通知
		dialog.setOnDismissListener(d -> MyApplication.getInstance().getAppHelper().getVoipObservers().setFileAcceptObserver(null));
	}

	/**
	 * Sets pagers[page] to VISIBLE and every other page to GONE; for example, page 2 leaves only
	 * the package page shown.
	 */
	private void showPage(int page)
	{
		for (int i = 0; i < pagers.length; i++)
			pagers[i].getRootView().setVisibility(i == page ? View.VISIBLE : View.GONE);
	}

	public void show()
	{
		// Registered before the dialog opens, so gifts arriving while the package is still loading
		// reach the package page.
		MyApplication.getInstance().getAppHelper().getVoipObservers()
				.setFileAcceptObserver(packagePager.getReceivedGiftObserverForGiftToolsUI());
		dialog.show();
		// 礼物包裹的加载先确保全部礼物已加载
		new GiftManager.GiftLoadTask(activity).setSilent(false).execute(
				GiftManager.getInstance().getPackageMeta(true, activity), (Observer) (o, meta) -> {
					// Read with false once the task calls back, so the send and want pages are
					// filled from the same gift list.
					GiftsMeta gifts = GiftManager.getInstance().getGifts(false);
					sendPager.showGifts(activity, gifts);
					wantPager.showGifts(activity, gifts);
					packagePager.showGiftPackage(activity, (GiftInPackageMeta) meta);
				});
	}
}
