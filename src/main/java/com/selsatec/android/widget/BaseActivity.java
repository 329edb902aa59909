/*
 * Minimal activity base whose onCreate only calls the initTitleBar hook after the superclass,
 * without ActivityRoot's staged hooks.
 */
package com.selsatec.android.widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 无模板流程的简单Activity基类（启动页、红包、短视频录制等界面使用）.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
    }

    /**
     * 界面创建后初始化标题栏（本类没有标题栏，默认无操作，子类按需重写）.
     */
    protected void initTitleBar() {
    }
}
