/*
 * Runs keyword searches over a list of SearchScope modules on a dedicated "search" HandlerThread,
 * and passes each module's non-empty hits, or a single null when none had hits, to observers
 * through a LiveData. search() records the keyword as lastKeyword under a lock and posts doSearch
 * to the worker. doSearch checks lastKeyword before each post, so results for a keyword that has
 * since been replaced are dropped, and then clears it. The worker has one looper, so queued
 * searches run one after another, never in parallel.
 */
package com.selsatec.chat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.logic.search.model.SearchSection;

import java.util.List;

import app.search.SearchScope;

import util.StringUtils;

/**
 * 搜索请求的执行触发者（它在执行完搜索之后会通过{@link MutableLiveData}结构将结果通知观察者）
 */
public class DataSourceViewModel extends ViewModel {
    private static final String TAG = DataSourceViewModel.class.getSimpleName();
    private MutableLiveData resultLiveData = null;

    private String lastKeyword = null;// 用于判断本次搜索任务是否是重复的，以及工作线程中的搜索结果是否已过期
    private Handler workHandler = null;
    private Handler mainHandler = null;
    private HandlerThread workThread = null;

    public DataSourceViewModel() {
        // Binds to the looper of the thread that constructs the view model. The setValue calls in
        // postResult and postNoResult are run through it, because LiveData.setValue must be called
        // on the main thread.
        mainHandler = new Handler();
        resultLiveData = new MutableLiveData();
        if (workHandler == null) {
            workThread = new HandlerThread("search");
            workThread.start();
            Looper workLooper = workThread.getLooper();
            workHandler = new Handler(workLooper);
        }
    }

    /**
     * 将本次的查询结果通知给观察者。
     *
     * @param key    本次查询结果所属的搜索模块
     * @param result 本次的查询结果
     */
    private void postResult(SearchScope key, List<Object> result) {
        resultLiveData.setValue(new SearchSection(key, result));
    }

    /**
     * 将本次的无结果通知给观察者。
     */
    private void postNoResult() {
        resultLiveData.setValue(null);
    }

    /**
     * 在指定的工作线程中，利用给定的所有搜索模块对关键字进行查询操作。
     *
     * @param modules 所有搜索模块
     * @param keyword 本次搜索的关键字
     */
    private void doSearch(List<SearchScope> modules, String keyword) {
        boolean hasAny = false;

        for (SearchScope module : modules) {
            // The module's own isEnabled() flag is passed back into its search call, and a null or
            // empty list is simply skipped.
            List<Object> moduleRets = module.search(keyword, module.isEnabled());

            // 1. 只有keyword仍是当前搜索的关键字时才继续后续的处理
            // 2. 本条数据不为空时才需要进行后续处理
            if (keyword.equals(lastKeyword) && moduleRets != null && moduleRets.size() > 0) {
                mainHandler.post(() -> postResult(module, moduleRets));
                hasAny = true;
            }
        }

        // 1. 只有keyword仍是当前搜索的关键字时才继续后续的处理
        // 2. 模块搜索了一轮下来，结果为空的，也要返给观察者一次，便于观察者知道有无结果
        if (keyword.equals(lastKeyword) && !hasAny) {
            mainHandler.post(() -> postNoResult());
        }

        // 本次搜索任务执行完毕后置空，已过期的任务不影响当前搜索任务的判定
        synchronized (this) {
            // Example: while search("a") is still running, search("ab") sets lastKeyword to "ab".
            // The "a" task then posts nothing more and leaves "ab" in place, and the "ab" task
            // clears it when it finishes.
            if (keyword.equals(lastKeyword)) {
                lastKeyword = null;
            }
        }
    }

    /**
     * 开始搜索：本方法会执行异步的搜索，搜索成功后将通过{@link MutableLiveData}将数据返回给观察者。
     *
     * @param keyword 本次搜索关键字
     * @param modules 所有的搜索模块
     */
    public void search(String keyword, List<SearchScope> modules) {
        // 1. 校验参数有效性
        if (StringUtils.isEmpty(keyword)) {
            Log.w(TAG, "无效的搜索关键字，k=null !");
            return;
        }

        // 2. 校验搜索关键字相同的情况
        synchronized (this) {
            // Only a keyword equal to the one still in flight is ignored. Once that task finishes,
            // lastKeyword is null again, so the same keyword can be searched a second time.
            if (lastKeyword != null && lastKeyword.equals(keyword)) {
                Log.w(TAG, "重复的关键字搜索，本次搜索任务被忽略（k=" + keyword + "） !");
                return;
            }
            lastKeyword = keyword;
        }

        // 3. 向工作线程提交本次搜索任务
        workHandler.post(() -> {
            doSearch(modules, keyword);
        });
    }

    public MutableLiveData getResultLiveData() {
        return resultLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@【搜索功能-" + DataSourceViewModel.class.getSimpleName() + "】onCleared被调用了！");

        // 线程回收
        if (workThread != null) workThread.quit();
    }
}
