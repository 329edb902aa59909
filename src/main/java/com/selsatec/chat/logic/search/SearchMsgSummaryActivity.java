/*
 * Limits the search screen to one scope by adding a single MsgSummarySearchScope to the list the
 * base class searches.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.search.MsgSummarySearchScope;

/**
 * 子类实现-只显示消息搜索功能
 */
public class SearchMsgSummaryActivity extends AbstractSearchActivity {
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new MsgSummarySearchScope[]{new MsgSummarySearchScope()}));
    }
}
