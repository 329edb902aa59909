/*
 * Entry activity: it passes any incoming deep-link URI to MeetingDeepLinks and finishes at once on
 * a duplicate launcher start into an existing task. Otherwise it computes the first-launch flag
 * and hands off to LaunchFlutterActivity with that flag as an extra, finishing itself with no
 * transition.
 */
package com.selsatec.chat.logic.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.ui2.StatusBarUtils;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.meeting.MeetingDeepLinks;

// 启动屏的类
// 主要功能有：
// 1、显示Flutter启动页
// 2、处理启动时传入的深度链接。

public class LaunchScreenActivity extends BaseActivity {

    // 首选项（SharedPreferences）文件名
    public static  String PREF_NAME = "first_pref";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 处理传递过来的uri
        if (this.getIntent() != null && this.getIntent().getData() != null) {
            Uri uri = this.getIntent().getData();
            MeetingDeepLinks.handleDeepLink(uri);
        }

        // 非任务栈根且由桌面图标启动时，结束本页面
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                // 不是入口，则销毁
                finish();
                super.onCreate(savedInstanceState);
                return;
            }
        }

        // Set only on the path that goes on to launch the Flutter screen.
        MyApplication.initState = 1;
        
        // 设置状态栏和导航栏透明
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setTranslucentNavigation(this, true);
        
        super.onCreate(savedInstanceState);

        // 共享首选项SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // 是否第一次使用
        boolean isFirst = !sharedPreferences.contains("isFirstIn") || sharedPreferences.getBoolean("isFirstIn", true);

        Log.d("LaunchScreen", "\u3010\u542f\u52a8\u3011isFirst=" + isFirst + "\uff0c\u542f\u52a8 Flutter \u542f\u52a8\u9875");

        // 启动 Flutter 启动页 Activity，Android 端只负责传 isFirstLaunch 标记
        Intent intent = LaunchFlutterActivity.createIntent(this);
        // Uses the same test as LaunchFlutterActivity.isFirstLaunch's fallback; a missing key
        // counts as a first launch.
        intent.putExtra("isFirstLaunch", isFirst);
        startActivity(intent);
        // Passing 0 for both animations makes the hand-off with no visible transition.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void initTitleBar() {

    }
}
