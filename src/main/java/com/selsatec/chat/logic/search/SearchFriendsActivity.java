/*
 * Restricts the shared search screen to one scope: addSearchTypes adds a single FriendSearchScope
 * to the list the base class searches.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.search.FriendSearchScope;

/**
 * 子类实现-只显示好友搜索功能
 */
public class SearchFriendsActivity extends AbstractSearchActivity {
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new FriendSearchScope[]{new FriendSearchScope()}));
    }
}
