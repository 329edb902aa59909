/*
 * Restricts the shared search screen to one scope: addSearchTypes adds a single GroupSearchScope
 * to the list the base class searches.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.search.GroupSearchScope;

/**
 * 子类实现-只显示群搜索功能
 */
public class SearchGroupsActivity extends AbstractSearchActivity {
    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new GroupSearchScope[]{new GroupSearchScope()}));
    }
}
