/*
 * Provides the shared search screen. It reads a keyword and two flags from the intent, places a
 * SearchImplFragment in contentLayout, and asks the subclass to fill a scope list through
 * addSearchTypes. It then posts to the current looper a description naming those scopes together
 * with their title list, followed by the keyword. Each text change sends a non-empty query to the
 * fragment along with the scope list, or shows the description when the input is cleared. Leaving
 * the screen hides the keyboard.
 */
package com.selsatec.chat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.search.SearchScope;

import app.ui2.StatusBarUtils;

import app.chat.util.Translator;

import util.StringUtils;

public abstract class AbstractSearchActivity extends ActivityRoot {
    private SearchImplFragment searchFragment = null;
    private SearchInputView searchInput = null;
    /**
     * Despite its name, this holds the SearchScope objects added by addSearchTypes, and the same
     * list is handed to every search call.
     */
    private List results = new ArrayList();

    protected String keyword = null;
    protected boolean showAllResults = false;
    protected boolean autoFocusInput = true;

    @Override
    protected void initData() {
        // Null when the extra is missing, in which case applyKeywordLater posts nothing.
        keyword = getIntent().getStringExtra("keyword");
        // 是否自动全部支持项
        showAllResults = getIntent().getBooleanExtra("showAllResult", false);
        // 是否自动输入框获取焦点
        autoFocusInput = getIntent().getBooleanExtra("autoFocusSearchInputView", true);
    }

    @Override
    protected void setListeners() {
        // 返回：退出
        findViewById(R.id.search_input_toolbar_back_btn).setOnClickListener(view -> onBackClicked(view));

        // 取消：退出
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener(view -> onCancelClicked(view));
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.search_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        StatusBarUtils.applyStatusBarHeight(findViewById(R.id.search_status_bar_placeholder));

        searchInput = ((SearchInputView) findViewById(R.id.search_input_toolbar_search_input_view));

        // Order matters: the fragment is added before showResults posts work that calls it, and
        // the keyword is posted last so it follows the scope display.
        bindListeners();

        addSearchFragment();// 添加搜索结果界面（“搜索匹配到的联系人，群聊”）

        showResults(results);// 渲染搜索的类型，本地实现：通讯录、群聊、聊天内容

        applyKeywordLater();// 搜索结果有了，再放入搜索内容

    }

    protected void bindListeners() {
        // 设置输入内容监听器
        searchInput.setOnQueryTextListener(this::onQueryChanged);

        // 设置输入框焦点状态
        setInputFocus(autoFocusInput);
    }

    /**
     * 设置键盘状态
     */
    private void setInputFocus(boolean autoFocusInput) {
        // true leaves focus and keyboard as they are; only false hides the keyboard and clears the
        // input's focus, which is what onPause asks for.
        if (autoFocusInput) {
            return;
        }

        WidgetUtils.hideInputMethod(this, getCurrentFocus());

        searchInput.getEditView().clearFocus();
    }

    private void onBackClicked(final View clickedView) {
        finish();
    }

    private void onCancelClicked(final View clickedView) {
        finish();
    }

    protected void onQueryChanged(String query) {
        // A non-empty query searches across the scope list; an empty input returns the fragment to
        // its description text.
        if (!StringUtils.isEmpty(query)) {
            searchFragment.search(query, results);
        } else {
            searchFragment.showDescription();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 键盘回收
        setInputFocus(false);
    }

    protected void addSearchFragment() {
        searchFragment = new SearchImplFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, searchFragment).commit();
    }

    protected abstract void addSearchTypes(List results);

    /**
     * 搜索项目列表
     */
    protected final void showResults(List searchScopes) {
        addSearchTypes(searchScopes);// 这里的搜索项目类通过子类实现

        // With no scopes, the method returns before anything is posted, so the fragment receives
        // neither a description nor scope titles.
        if ((searchScopes == null) || (searchScopes.size() <= 0)) {
            return;
        }

        final StringBuilder searchTypes = new StringBuilder("");

        for (int i = 0; i < searchScopes.size(); i++) {
            SearchScope scope = (SearchScope) searchScopes.get(i);

            scope.setEnabled(showAllResults);

            searchTypes.append(getItemTitle(scope));
            // The separator goes only between titles, so scopes A, B and C give A, sep, B, sep, C.
            if (i != searchScopes.size() - 1) {
                String separator = Translator.translate(this, "search_scope_separator");
                searchTypes.append(separator);
            }
        }

        // A Handler built without a looper binds to the current thread's looper, so this runs
        // after initView has returned rather than right away.
        new Handler().post(() -> showSearchScope(searchTypes, searchScopes));

    }

    /**
     * 显示支持搜索的项目；不能太早调用；
     */
    private void showSearchScope(final StringBuilder searchTypes, final List searchScopes) {
        final String text = Translator.formatText(this, "search_support_scope", searchTypes);

        searchFragment.showDescText(text);
        searchFragment.showScopes(toResultItems(searchScopes));// 设置搜索的类型“通讯录、群聊、聊天内容”
    }

    /**
     * 搜索关键字延后填入
     */
    private void applyKeywordLater() {
        if (!TextUtils.isEmpty(keyword)) {
            new Handler().post(() -> applyKeyword());
        }
    }

    /**
     * 搜索输入框填入搜索内容
     */
    private void applyKeyword() {
        searchInput.setKeyword(keyword);
    }

    private String getItemTitle(SearchScope scope) {
        String key = scope.getScopeKey();
        return Translator.translate(this, key);
    }

    /**
     * 搜索项目类转成String
     */
    private List toResultItems(List searchScopes) {
        final List results = new ArrayList();

        if (searchScopes != null) {
            for (Iterator iterator = searchScopes.iterator(); iterator.hasNext(); ) {

                SearchScope scope = (SearchScope) iterator.next();
                // Null scopes and scopes with an empty key are skipped, so the title list can be
                // shorter than the scope list.
                if ((scope != null) && !TextUtils.isEmpty(scope.getScopeKey())) {

                    String itemTitle = getItemTitle(scope);
                    results.add(itemTitle);
                }
            }
        }

        return results;
    }
}
