/*
 * Web activity whose only addition is a factory intent. The intent points the shared web screen at
 * the server's "support/" path with a localized title.
 */
package com.selsatec.chat.logic.more;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.R;

import app.config.AppConfig;

/**
 * 客服支持页面（通用网页，地址在本机服务器下）。
 */
public class ZendeskWebActivity extends CommonWebActivity2 {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ZendeskWebActivity.class);
        // Built by plain concatenation, so serverBaseUrl must end in "/" for "support/" to become
        // its own path segment.
        intent.putExtra("__url__", AppConfig.serverBaseUrl + "support/");
        intent.putExtra("__title__", context.getString(R.string.zendesk_web_title));
        intent.putExtra("__for_safe__", true);
        return intent;
    }
}
