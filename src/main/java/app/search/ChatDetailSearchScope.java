/*
 * Searches the messages of one conversation, named by the summary given at construction, in the
 * local MessageStore and shows each hit as a MsgDetailContentDTO row. Rows are bound with the
 * keyword saved by the base search. A click opens that conversation scrolled to the message's fp,
 * preloading history first.
 */
package app.search;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgDetailViewHolder;

import java.util.ArrayList;
import java.util.List;

import chat.storage.MessageStore;

/**
 * 单个聊天详细的搜索结果 (MsgDetailContentDTO) 显示范围实现类。
 */
public class ChatDetailSearchScope extends SearchScope {
	// TAG
	private final static String TAG = "ChatDetailSearchScope";


	/** 所属的聊天记录汇总条目对象 */
	private MsgSummaryContentDTO summary;

	public ChatDetailSearchScope(MsgSummaryContentDTO summary) {
		this.summary = summary;
	}

	/**
	 * 执行本搜索范围的搜索具体内容实现。
	 */
	@Override
	public List doSearch(String keyword, boolean fuzzySearch) {
		// Starts as an empty list so that a failed open or search returns an empty result.
		List result = new ArrayList();

		MessageStore store = null;
		try {
			store = MessageStore.getInstance(MyApplication.getInstance());
			store.open();

			// The conversation comes from the summary's chat type and data id; the fuzzySearch
			// flag is not passed on.
			result = store.searchMessages(summary.getChatType(), summary.getDataId(), keyword);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			// Closing in finally releases the store after both success and failure; errors from
			// close are dropped so they cannot replace the result.
			try {
				if (store != null)
					store.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	@Override
	public String getScopeKey() {
		return "search_scope_chat_history";
	}

	@Override
	public int getLayoutRes() {
		return R.layout.search_result_item_message_detail;
	}

	@Override
	public void onBindResult(Fragment fragment, RecyclerView.ViewHolder viewHolder, Object dataObject, boolean isLast) {
		// The casts assume the holder came from createViewHolder and the data from this scope's
		// doSearch.
		bindDetailHolder(fragment, (MsgDetailViewHolder)viewHolder, (MsgDetailContentDTO) dataObject, isLast);
	}

	@Override
	public void onBindItem(Fragment fragment, RecyclerView.ViewHolder vholder, View viewItem, Object dataObject) {

		openChatDetail(fragment, (MsgDetailViewHolder)vholder, viewItem, (MsgDetailContentDTO) dataObject);
	}

	@Override
	public void onAction(Fragment fragment, View views) {
	}

	public void openChatDetail(Fragment fragment, MsgDetailViewHolder viewHolder, View viewItem, MsgDetailContentDTO data) {
		// 打开聊天界面并定位到该条消息
		MsgSummarySearchScope.openChatWithPreload(fragment.getActivity(), summary, data.getFp());
	}

	public void bindDetailHolder(Fragment fragment, MsgDetailViewHolder toBindViewHolder, MsgDetailContentDTO valueData, boolean isLast) {
		// 数据及界面UI更新
		toBindViewHolder.bind(keyword, valueData, isLast);
	}

	@Override
	public MsgDetailViewHolder createViewHolder(Fragment fragment, ViewGroup parent, int viewType) {
		// Inflating with attachToRoot false lets the RecyclerView attach the row itself.
		View contentView = LayoutInflater.from(fragment.getActivity()).inflate(getLayoutRes(), parent, false);
		MsgDetailViewHolder viewHolder = new MsgDetailViewHolder(fragment, contentView);
		return viewHolder;
	}
}
