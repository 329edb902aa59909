/*
 * Shows the search screen's results list together with a guidance description, a no-result panel
 * and up to three scope labels. createContentView gets a DataSourceViewModel scoped to this
 * fragment and subscribes to its LiveData with observeForever, so onDestroyView has to remove that
 * observer. search() clears the list, hides the description and hands the keyword to the view
 * model. Each SearchSection that then reaches the observer is appended to a lazily created
 * SearchResultListAdapter, so one keyword fills the list section by section. The public methods
 * use the views directly and need createContentView to have run first.
 */
package com.selsatec.chat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.SearchSection;

import java.util.List;

import app.chat.util.Translator;

import app.search.SearchScope;

import util.StringUtils;

/**
 * 搜索界面的搜索结果显示fragment，提供支持各种样式的搜索结果列表和显示列表。
 */
public class SearchImplFragment extends BaseFragment {
    private LinearLayout descLayout = null;
    private TextView descTitleView = null;
    private TextView descTextView = null;
    private LinearLayout nodataLayout = null;
    private TextView nodataTitleView = null;
    private TextView nodataDescView = null;
    private LinearLayout scopeLayout = null;
    private TextView scope1View = null;
    private TextView scope2View = null;
    private TextView scope3View = null;
    private View scopeDivider1 = null;
    private View scopeDivider2 = null;

    private SearchResultListAdapter adapter = null;
    private RecyclerView recyclerView;
    private DataSourceViewModel viewModel;
    /**
     * A raw Observer that passes a null value straight through to showSearchResult, where null
     * means no result.
     */
    private final Observer resultObserver = section -> showSearchResult((SearchSection) section);

    /**
     * 当给定索引的元素存在时文字显示为给定位置的元素，否则隐藏控件。
     *
     * @param v    目标UI控件
     * @param list 数据集
     * @param i    指定控件将显示在给定集合中的指定的元素信息
     */
    private void setTextOrHide(TextView v, List<String> list, int i) {
        // Example: with a list of two scopes, indexes 0 and 1 show their text and index 2 hides
        // its view.
        if (i < list.size()) {// 此时说明有作用域
            v.setVisibility(View.VISIBLE);
            v.setText(list.get(i));
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * 在UI容器里将指定的实际搜索结果内容完整的显示出来。
     *
     * @param section 实际的搜索结果
     */
    private void showSearchResult(SearchSection section) {
        // The view model posts null only when no module returned anything for the current keyword.
        // Non-empty results arrive as one section per module.
        if (section == null || section.getItems().size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            nodataLayout.setVisibility(View.VISIBLE);
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        nodataLayout.setVisibility(View.GONE);

        // The adapter and its layout manager are created on the first non-empty section and then
        // kept. Later sections are appended to this adapter rather than replacing it.
        if (adapter == null) {
            adapter = new SearchResultListAdapter(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        adapter.submitResult(section);
    }

    /**
     * 为各说明控件设置默认文本。
     */
    private void setDefaultTexts() {
        // 默认搜索说明标题视图文本格式化
        if (descTitleView != null)
            descTitleView.setText(Translator.translate(getActivity(), "search_default_title"));
        // 搜索辅助功能说明视图文本格式化
        if (descTextView != null)
            descTextView.setText(Translator.translate(getActivity(), "search_default_desc"));
        // 无数据搜索结果视图文本格式化
        if (nodataTitleView != null)
            nodataTitleView.setText(Translator.translate(getActivity(), "search_no_result_title"));
        // 无数据搜索结果描述视图文本格式化
        if (nodataDescView != null)
            nodataDescView.setText(Translator.translate(getActivity(), "search_no_result_desc"));
    }

    @Override
    protected void addScrollListener() {
        // This fires on every scroll state change, so the keyboard is hidden as soon as a drag
        // starts and again when scrolling settles.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // 滑动搜索结果列表时，强制隐藏键盘
                WidgetUtils.hideInputMethod(getActivity(), getView());
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.search_result_fragment, container, false);

        // 监听数据源观察者行为
        viewModel = new ViewModelProvider(SearchImplFragment.this).get(DataSourceViewModel.class);
        // observeForever ignores the lifecycle, which is why onDestroyView removes resultObserver.
        // Without that, results would keep reaching views that have been torn down.
        viewModel.getResultLiveData().observeForever(resultObserver);

        recyclerView = rootView.findViewById(R.id.search_result_fragment_recyclerView);
        nodataLayout = rootView.findViewById(R.id.search_result_fragment_nodataLL);
        descLayout = rootView.findViewById(R.id.search_result_fragment_descLL);
        descTitleView = rootView.findViewById(R.id.search_result_fragment_descTitleView);
        descTextView = rootView.findViewById(R.id.search_result_fragment_descTextView);
        nodataTitleView = rootView.findViewById(R.id.search_result_fragment_nodataTitleView);
        nodataDescView = rootView.findViewById(R.id.search_result_fragment_nodataDescView);
        scopeLayout = rootView.findViewById(R.id.search_result_fragment_scopeLL);
        scope1View = rootView.findViewById(R.id.search_result_fragment_scope1View);
        scope2View = rootView.findViewById(R.id.search_result_fragment_scope2View);
        scope3View = rootView.findViewById(R.id.search_result_fragment_scope3View);
        scopeDivider1 = rootView.findViewById(R.id.search_result_fragment_scopeDivider1);
        scopeDivider2 = rootView.findViewById(R.id.search_result_fragment_scopeDivider2);

        // 设置默认的文本
        setDefaultTexts();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // viewModel is null if createContentView never ran, and in that case no observer was
        // registered.
        if (viewModel != null) viewModel.getResultLiveData().removeObserver(resultObserver);
        super.onDestroyView();
    }

    /**
     * 显示默认的"搜索引导信息"。
     * <p>
     * 调用时，本方法内部会自动将之前搜索结果全部丢弃。
     */
    public void showDescription() {
        // 清除之前的全局数据搜索结果显示
        if (adapter != null) adapter.clearAll();

        // Only the adapter's data is cleared just above; the adapter itself stays attached for the
        // next search.
        descLayout.setVisibility(View.VISIBLE);
        nodataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * 本方法将异步执行后续的搜索并显示结果。
     * <p>
     * 本方法内部会自动隐藏描述信息视图。
     * <p>
     * 注意：此方法必须在onCreateView后才能调用。
     *
     * @param keyword 本次搜索关键字
     * @param modules 参与本次搜索的所有搜索模块
     */
    public void search(String keyword, List<SearchScope> modules) {
        // Old results are cleared before the new search is sent, because incoming sections are
        // appended to whatever the adapter already holds. The view model rejects an empty keyword
        // without posting anything, which leaves the list cleared.
        if (adapter != null) adapter.clearAll();

        descLayout.setVisibility(View.GONE);

        viewModel.search(keyword, modules);
    }

    /**
     * 显示自定义的描述信息。
     * <p>
     * 注意：此方法必须在onCreateView后才能调用。
     *
     * @param title 自定义的描述信息
     */
    public void showDescText(String title) {
        // 当描述信息为空时，不显示
        if (StringUtils.isEmpty(title)) {
            descLayout.setVisibility(View.GONE);
        } else {
            descLayout.setVisibility(View.VISIBLE);
            descTextView.setText(title);
        }
    }

    /**
     * 显示搜索范围说明。
     * <p>
     * 注意：此方法必须在onCreateView后才能调用。
     *
     * @param scopeList 搜索范围描述信息
     */
    public void showScopes(List<String> scopeList) {
        // A null or empty list hides the whole scope row, and the per-label steps below are
        // skipped.
        if (scopeList == null || scopeList.size() <= 0) {
            scopeLayout.setVisibility(View.GONE);
            return;
        }

        scopeLayout.setVisibility(View.VISIBLE);
        setTextOrHide(scope1View, scopeList, 0);
        setTextOrHide(scope2View, scopeList, 1);
        setTextOrHide(scope3View, scopeList, 2);
        // 分隔符仅在它后面的元素（集合索引为1、2）存在时显示
        scopeDivider1.setVisibility(scopeList.size() > 1 ? View.VISIBLE : View.GONE);
        scopeDivider2.setVisibility(scopeList.size() > 2 ? View.VISIBLE : View.GONE);
    }
}
