/*
 * Web activity whose only addition is a factory intent. The intent points the shared web screen at
 * the server's "h5/" path with a localized title.
 */
package com.selsatec.chat.logic.more;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.R;

import app.config.AppConfig;

/**
 * H5 版本网页（通用网页，地址在本机服务器下）。
 */
public class H5VersionWebActivity extends CommonWebActivity2 {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, H5VersionWebActivity.class);
        // Built by plain concatenation, so serverBaseUrl must end in "/" for "h5/" to become its
        // own path segment.
        intent.putExtra("__url__", AppConfig.serverBaseUrl + "h5/");
        intent.putExtra("__title__", context.getString(R.string.h5_version_web_title));
        intent.putExtra("__for_safe__", true);
        return intent;
    }
}
