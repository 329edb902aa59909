/*
 * Searches inside one conversation. initData adds the MsgSummaryContentDTO from the "msgSummarySS"
 * extra to the base extras, and addSearchTypes wraps it in a single ChatDetailSearchScope.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;

import java.util.Arrays;
import java.util.List;

import app.search.ChatDetailSearchScope;

/**
 * 只显示单个会话内聊天记录的搜索功能
 */
public class SearchMsgsDetailActivity extends AbstractSearchActivity {
    private MsgSummaryContentDTO msgSummary = null;

    @Override
    protected void initData() {
        super.initData();

        // Stays null if the extra is absent, and that null is what the scope receives.
        msgSummary = (MsgSummaryContentDTO) getIntent().getSerializableExtra("msgSummarySS");
    }

    @Override
    protected void addSearchTypes(List results) {
        results.addAll(Arrays.asList(new ChatDetailSearchScope[]{new ChatDetailSearchScope(msgSummary)}));
    }
}
