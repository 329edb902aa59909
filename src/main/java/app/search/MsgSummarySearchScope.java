/*
 * Searches conversation summaries in the local MessageStore and shows one MsgSummaryContentDTO row
 * per conversation. Clicking a row with one hit opens the chat at that message; otherwise it opens
 * SearchMsgsDetailActivity with the keyword and the summary. The static openChatWithPreload, also
 * called by ChatDetailSearchScope, shows a blocking progress dialog and loads the conversation's
 * history on a new thread. It then dismisses the dialog and opens the chat on the UI thread.
 */
package app.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.SearchMsgSummaryActivity;
import com.selsatec.chat.logic.search.SearchMsgsDetailActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgSummaryViewHolder;

import java.util.ArrayList;
import java.util.List;

import app.chat.util.Translator;
import app.config.AppComponents;
import chat.storage.MessageStore;

/**
 * 聊天记录的搜索结果 (MsgSummaryContentDTO) 显示范围实现类。
 */
public class MsgSummarySearchScope extends SearchScope {
    // TAG
    private final static String TAG = "MsgSummarySearchScope";


    /**
     * 执行本搜索范围的搜索具体内容实现。
     */
    @Override
    public List doSearch(String keyword, boolean fuzzySearch) {
        // Stays empty when the store cannot be opened or searched.
        List result = new ArrayList();

        MessageStore store = null;
        try {
            store = MessageStore.getInstance(MyApplication.getInstance());
            store.open();

            // The fuzzySearch flag chooses which of two mode values goes to searchSummaries; this
            // scope does no matching of its own.
            result = store.searchSummaries(keyword, fuzzySearch?0:4);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // The store is closed in finally after success or failure, and a failing close is
            // ignored.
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
        return R.layout.search_result_item_message_summary;
    }

    @Override
    public void onBindResult(Fragment fragment, RecyclerView.ViewHolder viewHolder, Object dataObject, boolean isLast) {
        bindSummaryHolder(fragment, (MsgSummaryViewHolder)viewHolder, (MsgSummaryContentDTO) dataObject, isLast);
    }

    @Override
    public void onBindItem(Fragment fragment, RecyclerView.ViewHolder vholder, View viewItem, Object dataObject) {
        openSummaryItem(fragment, (MsgSummaryViewHolder)vholder, viewItem, (MsgSummaryContentDTO) dataObject);
    }

    @Override
    public void onAction(Fragment fragment, View views) {
        // 跳转到全部聊天记录搜索结果界面
        Intent intent = new Intent(fragment.getActivity(), SearchMsgSummaryActivity.class);
        // Carries the keyword saved by the last search call.
        intent.putExtra("keyword", keyword);
        intent.putExtra("showAllResult", true);
        // 不自动聚焦搜索输入框
        intent.putExtra("autoFocusSearchInputView", false);
        fragment.startActivity(intent);
    }

    /**
     * 聊天记录汇总项单击的具体响应实现。
     * <p>
     * 只有一条结果时直接进入聊天界面，否则进入该会话的搜索结果列表界面。
     */
    public void openSummaryItem(Fragment fragment, MsgSummaryViewHolder viewHolder, View viewItem, MsgSummaryContentDTO data) {
        if(data != null) {
            // With exactly one hit, the summary's fp names that message, so the detail list is
            // skipped; null data does nothing at all.
            if(data.getResultCount() == 1) {
                openChatWithPreload(fragment.getActivity(), data, data.getFp());
            }
            else {
                // Zero or several hits go to the per-conversation result list built by
                // createIntent.
                fragment.startActivity(createIntent(fragment.getActivity(), keyword, data));
            }
        }
    }

    /**
     * 构造某个会话的聊天记录搜索结果界面的启动Intent。
     */
    public static Intent createIntent(Context context, String keyword, MsgSummaryContentDTO data) {
        Intent intent = new Intent(context, SearchMsgsDetailActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("showAllResult", true);
        intent.putExtra("autoFocusSearchInputView", false);
        // The whole summary travels as the msgSummarySS extra, along with the same flags the
        // action uses.
        intent.putExtra("msgSummarySS", data);

        return intent;
    }

    public void bindSummaryHolder(Fragment fragment, MsgSummaryViewHolder toBindViewHolder, MsgSummaryContentDTO valueData, boolean isLast) {
        // 数据及界面UI更新
        toBindViewHolder.bind(keyword, valueData, isLast);
    }

    @Override
    public MsgSummaryViewHolder createViewHolder(Fragment fragment, ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(fragment.getActivity()).inflate(getLayoutRes(), parent, false);
        MsgSummaryViewHolder viewHolder = new MsgSummaryViewHolder(fragment, contentView);
        return viewHolder;
    }

    private static void openChat(final Context ctx, MsgSummaryContentDTO data, String scrollToID) {
        // Chat type 0 opens a one-to-one chat and any other value opens a group chat by the data
        // id. For a friend no name is passed, while for a non-friend the name comes from
        // MsgSummaryViewHolder.resolveName.
        if(data.getChatType() == 0) {
            String friend_uid = data.getDataId();
            // 打开单聊界面并定位到指定消息（无需自动键盘弹出）
            AlarmsFragment.openChatSession(ctx, friend_uid
                    , MyApplication.getInstance().getAppHelper().getAvatarCache().isFriend(friend_uid)?null:MsgSummaryViewHolder.resolveName(friend_uid)
                    , scrollToID, false);
        } else {
            // 打开群聊界面并定位到指定消息（无需自动键盘弹出）
            AlarmsFragment.openGroupChat(ctx, data.getDataId(), null, scrollToID, false);
        }
    }

    /**
     * 跳转到聊天界面并定位到指定的聊天记录.
     * <p>
     * scrollToID非空且ctx为Activity时，先在子线程中预加载该会话的聊天记录（期间显示进度对话框），
     * 加载结束后再打开聊天界面；否则直接打开聊天界面。
     */
    public static void openChatWithPreload(final Context ctx, MsgSummaryContentDTO data, String scrollToID) {
        // Without a context or a summary, nothing opens.
        if(ctx == null || data == null)
            return;

        // A null or blank id becomes empty after trimming, so "  " skips the preload and opens the
        // chat directly.
        String trimmedID = scrollToID!=null?scrollToID.trim():"";
        // The preload path needs an Activity for the dialog and for runOnUiThread.
        if(!trimmedID.isEmpty() && ctx instanceof Activity) {
            // 为true表示所要查看的会话是群聊
            boolean isQChatMode = data.getChatType()==1;
            String ownerId = data.getDataId();
            final String _scrollToID = trimmedID;

            final Activity _ctx = (Activity)ctx;
            // The worker thread gets the application context for the preload, while the Activity
            // only shows the dialog and runs the final step.
            final Context _ctxCtx = _ctx.getApplicationContext();
            final ProgressDialog dialog = new  ProgressDialog((Activity)ctx);
            dialog.setMessage(Translator.translate(_ctx, "search_loading_chat_history"));
            // The dialog is not cancelable, so the user cannot leave it until the preload ends.
            dialog.setCancelable(false);
            dialog.show();

            new Thread(() -> {
                // Chat type 1 uses the group provider and any other type uses the single chat
                // provider, each given the owner id and the trimmed message id.
                try {
                    // 预先从本地数据库载入该会话的聊天记录
                    AppComponents appHelper = MyApplication.getInstance().getAppHelper();
                    (isQChatMode?appHelper.getGroupMessagesProvider():appHelper.getMessagesProvider()).preloadHistory(_ctxCtx, ownerId, _scrollToID, isQChatMode);

                } catch (Exception e) {
                    // A failed preload is only logged; the finally block still dismisses the
                    // dialog and opens the chat.
                    Log.w(TAG, "toChattingPage preload", e);
                } finally {
                    ((Activity) _ctx).runOnUiThread(() -> {
                        // 关闭对话框
                        try {
                            // Errors from dismiss are swallowed so the openChat call below still
                            // runs; that call receives the untrimmed scrollToID.
                            dialog.dismiss();
                        } catch (Exception ee) {
                        }

                        // 真正打开聊天界面
                        openChat(ctx, data, scrollToID);
                    });
                }
            }).start();
        } else {
            // 直接打开聊天界面
            openChat(ctx, data, scrollToID);
        }
    }
}
