/*
 * Adds three scopes in this order: FriendSearchScope, GroupSearchScope and MsgSummarySearchScope.
 * That order also sets the order of their titles in the description text.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.search.FriendSearchScope;
import app.search.GroupSearchScope;
import app.search.MsgSummarySearchScope;
import app.search.SearchScope;

/**
 * 子类实现-显示好友、群组和消息搜索功能
 */
public class SearchMainActivity extends AbstractSearchActivity {
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new SearchScope[]{new FriendSearchScope(), new GroupSearchScope(), new MsgSummarySearchScope()}));
    }
}
