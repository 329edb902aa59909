/*
 * Keeps process-wide gift state in one lazily created singleton: the gift catalog, the current
 * user's package of received gifts and the point balance. Loading runs off the main thread in
 * GiftTask subclasses, which take the target meta object as the first parameter and an optional
 * Observer as the second; on success the same object is handed to that observer on the main
 * thread. GiftLoadTask fills the catalog first through GiftInitTask.load, because package rows
 * carry only gift idents that must be resolved against it. Sending goes through
 * SendResultListener, which posts the gift, stores the balance from the server's result in the
 * singleton and calls one of its three callbacks.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.List;
import java.util.Observer;

/**
 * 礼物数据管理：全部礼物的元数据、当前用户的礼物包裹和礼物积分余额.
 */
public class GiftManager {
    private final static String TAG = GiftManager.class.getSimpleName();

    /**
     * The caches below live in this one instance for as long as the process does.
     */
    private static GiftManager instance = null;

    /**
     * On reload the object is replaced rather than cleared, so a task still filling the old object
     * does not touch the new one.
     */
    private GiftsMeta giftsMeta = new GiftsMeta();
    private GiftInPackageMeta packageMeta = new GiftInPackageMeta();
    /** 当前用户的礼物积分余额（每次送礼后以服务端返回的余额为准） */
    private int balance = 0;

    public static synchronized GiftManager getInstance() {
        if (instance == null) {
            instance = new GiftManager();
        }
        return instance;
    }

    /**
     * @param reload true 表示丢弃已缓存的数据，下次重新从服务端加载
     */
    public GiftsMeta getGifts(boolean reload) {
        if (reload) {
            // GiftInitTask fetches again only when the new object reports isHasLoaded as false.
            giftsMeta = new GiftsMeta();
        }
        return giftsMeta;
    }

    public GiftInPackageMeta getPackageMeta(boolean reload, Context context) {
        if (reload) {
            packageMeta = new GiftInPackageMeta();
        }
        return packageMeta;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /**
     * 收到礼物时的监听者（好友列表页注册，null 为取消）：SystemMessageHandler 把每个收到的礼物以
     * Object[]{礼物标识, 礼物包裹} 交给 ImMessageDispatcher 的这一观察者.
     */
    public void setGiftListener(Observer giftListener) {
        MyApplication.getInstance().getAppHelper().getVoipObservers().setFileObserver(giftListener);
    }

    /** 把服务端返回的礼物目录（每行：标识、名称、价格[、图片资源名、附言]）填入元数据. */
    static void fillGifts(GiftsMeta meta, String json) {
        // Example: the row ["rose","Rose","10"] becomes Gift(rose, Rose, 10, "chatting_gift_rose",
        // null); a price that is not numeric throws NumberFormatException, which doInBackground
        // turns into a failed load.
        List<List<String>> rows = new Gson().fromJson(json, new TypeToken<List<List<String>>>(){}.getType());
        // Cleared only after parsing succeeds; a row that fails partway leaves the map partly
        // refilled with hasLoaded not set.
        meta.getGiftsData().clear();
        for (List<String> row : rows) {
            // Keyed by ident, so when idents repeat the last row wins.
            meta.getGiftsData().put(row.get(0), new Gift(row.get(0), row.get(1), Integer.parseInt(row.get(2))
                    , row.size() > 3 ? row.get(3) : "chatting_gift_" + row.get(0), row.size() > 4 ? row.get(4) : null));
        }
        meta.setHasLoaded(true);
    }

    /** 把服务端返回的收礼记录（每行：赠送人、接收人、礼物标识、时间）按礼物种类计入礼物包裹. */
    static void fillPackage(GiftInPackageMeta meta, GiftsMeta gifts, String json) {
        List<List<String>> rows = new Gson().fromJson(json, new TypeToken<List<List<String>>>(){}.getType());
        meta.getGiftsInPackageData().clear();
        for (List<String> row : rows) {
            // Only the ident column is used; giver, receiver and time are ignored.
            meta.receivedNewGift(gifts.getGift(row.get(2)));
        }
        meta.setHasLoaded(true);
    }

    /**
     * 异步任务的共同部分：可选的加载提示框与失败提示，完成后通知观察者.
     */
    public static abstract class GiftTask<M> extends AsyncTask<Object, Void, M> {
        protected final Context context;
        /**
         * By default a loading dialog is shown and failures are silent.
         */
        private boolean showLoading = true;
        private boolean silent = true;
        private AProgressDialog progress = null;
        private Observer observer = null;

        GiftTask(Context context) {
            this.context = context;
        }

        public GiftTask<M> setShowLoading(boolean showLoading) {
            this.showLoading = showLoading;
            return this;
        }

        public GiftTask<M> setShowDialog(boolean showDialog) {
            return setShowLoading(showDialog);
        }

        public GiftTask<M> setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        @Override
        protected void onPreExecute() {
            // The dialog needs an Activity context; with any other Context no dialog shows even
            // when showLoading is true.
            if (showLoading && context instanceof Activity) {
                progress = new AProgressDialog(context, context.getString(R.string.general_loading));
                progress.show();
            }
        }

        /** params: [元数据, 完成后的观察者] */
        @Override
        @SuppressWarnings("unchecked")
        protected M doInBackground(Object... params) {
            // The observer is stored on the task here and read later in onPostExecute, on the main
            // thread.
            observer = params.length > 1 ? (Observer) params[1] : null;
            M meta = (M) params[0];
            try {
                // A false load and any exception both give null, which onPostExecute treats as
                // failure; on success the same meta passed in is returned.
                return load(meta) ? meta : null;
            } catch (Exception e) {
                Log.w(TAG, "礼物数据加载失败", e);
                return null;
            }
        }

        protected abstract boolean load(M meta);

        @Override
        protected void onPostExecute(M meta) {
            if (progress != null) {
                progress.dismiss();
            }
            // A failure never reaches the observer; it shows only a toast, and only after
            // setSilent(false).
            if (meta == null) {
                if (!silent) {
                    WidgetUtils.showToast(context, R.string.general_faild, WidgetUtils.ToastType.WARN);
                }
                return;
            }
            if (observer != null) {
                observer.update(null, meta);
            }
        }
    }

    /**
     * 加载全部礼物元数据（已加载过则直接通知），结果为 GiftsMeta.
     */
    public static class GiftInitTask extends GiftTask<GiftsMeta> {
        public GiftInitTask(Context context) {
            super(context);
        }

        @Override
        protected boolean load(GiftsMeta meta) {
            // Skips the network when the catalog is already filled, so repeated tasks reuse it
            // until getGifts(true) swaps in a new one.
            if (meta.isHasLoaded()) {
                return true;
            }
            DataFromServer dfs = HttpRestHelper.queryAllGifts();
            if (!dfs.isSuccess()) {
                return false;
            }
            fillGifts(meta, (String) dfs.getReturnValue());
            return true;
        }
    }

    /**
     * 加载当前用户的礼物包裹（先确保礼物元数据已加载），结果为 GiftInPackageMeta.
     */
    public static class GiftLoadTask extends GiftTask<GiftInPackageMeta> {
        public GiftLoadTask(Context context) {
            super(context);
        }

        @Override
        protected boolean load(GiftInPackageMeta meta) {
            // Uses the shared catalog, so the package idents resolve against the cached gift data.
            GiftsMeta gifts = getInstance().getGifts(false);
            // Calls load directly instead of executing a second task, so the catalog fetch runs on
            // this same background thread with no dialog or observer of its own.
            if (!new GiftInitTask(context).load(gifts)) {
                return false;
            }
            UserEntity u = MyApplication.getInstance().getAppHelper().getCurrentUser();
            // With no current user the query is made with a null uid.
            DataFromServer dfs = HttpRestHelper.queryUserGifts(u == null ? null : u.getUser_uid());
            if (!dfs.isSuccess()) {
                return false;
            }
            fillPackage(meta, gifts, (String) dfs.getReturnValue());
            return true;
        }
    }

    /**
     * 送出礼物并按服务端结果回调：成功、积分不足或失败，参数均为最新余额.
     */
    public static abstract class SendResultListener {
        private final Context context;
        private final String fromUid, toUid, giftIdent;

        public SendResultListener(Context context, String fromUid, String toUid, String giftIdent) {
            this.context = context;
            this.fromUid = fromUid;
            this.toUid = toUid;
            this.giftIdent = giftIdent;
        }

        public void execute() {
            new AsyncTask<Void, Void, DataFromServer>() {
                @Override
                protected DataFromServer doInBackground(Void... voids) {
                    return HttpRestHelper.sendGift(fromUid, toUid, giftIdent);
                }

                @Override
                protected void onPostExecute(DataFromServer dfs) {
                    GiftManager gm = getInstance();
                    // On a failed request the stored balance is left unchanged and passed on as
                    // is.
                    if (!dfs.isSuccess()) {
                        onFail(gm.getBalance());
                        return;
                    }
                    GiftProcessResult r = HttpRestHelper.parseGiftResult((String) dfs.getReturnValue());
                    // A score that is not numeric throws NumberFormatException here, on the main
                    // thread.
                    int score = Integer.parseInt(r.getScore());
                    gm.setBalance(score);
                    if ("1".equals(r.getRetCode())) {
                        // 礼物消息发出后界面才在本地扣减礼物价格（GiftForSendPager.BalanceRefreshObserver），故这里记下扣减前的余额
                        Gift gift = gm.getGifts(false).getGift(giftIdent);
                        // Example: the server returns score 90 after a gift priced 10 is sent; the
                        // stored balance becomes 100 and onSuccess receives 90. An ident not in
                        // the catalog adds 0.
                        gm.setBalance(score + (gift == null ? 0 : gift.getPrice()));
                        onSuccess(score);
                    } else if ("0".equals(r.getRetCode())) {
                        // For retCode 0 and for any other code, the balance passed on is the
                        // server score just stored.
                        onNotEnoughScore(gm.getBalance());
                    } else {
                        onFail(gm.getBalance());
                    }
                }
            }.execute();
        }

        protected abstract void onSuccess(int newBalance);

        protected abstract void onNotEnoughScore(int newBalance);

        protected abstract void onFail(int newBalance);
    }
}
