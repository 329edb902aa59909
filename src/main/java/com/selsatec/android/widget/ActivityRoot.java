/*
 * Base class for ordinary screens that splits onCreate into a fixed sequence of empty hook
 * methods, which subclasses override as needed, and that finds and configures the title bar.
 * Window hooks run first, then data hooks, then view hooks (where a subclass calls setContentView
 * and sets one of the title bar id fields), then initTitleBar, then listener hooks, then post-init
 * hooks. onResume reruns two of the window hooks. getTitleBar caches the title bar view once it is
 * found, and onTitleChanged mirrors the activity title into it. The remaining public methods are
 * shortcuts to this activity, string resources, the application components object and its current
 * user.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;

import app.config.AppComponents;

/**
 * 所有普通界面Activity的根类。
 * <p>
 * onCreate 按固定顺序调用子类的模板方法：
 * <ol>
 *   <li>窗口样式（prepareWindow / applyWindowStyle / initWindowStyle）</li>
 *   <li>读取Intent参数与初始数据（initDataFromIntent / readArguments / initData ...）</li>
 *   <li>初始化界面（initViewModel、initViews / initView ...，子类在其中 setContentView）</li>
 *   <li>标题栏（P）</li>
 *   <li>绑定事件监听（bindListeners / initListeners / setListeners ...）</li>
 *   <li>界面初始化完成后的处理（setupLogic / afterInitViews / b0）</li>
 * </ol>
 * 子类只需重写其中需要的方法。
 */
public abstract class ActivityRoot extends AppCompatActivity {

    /** 标题栏组件的id（子类在setContentView前设置，下同） */
    protected int titleBarResId = 0;
    /**
     * Alternative title bar ids. getTitleBar takes the first non-zero one of titleBarResId,
     * titleBarId, customTitleBarId and customTitleBarResId, in that order.
     */
    protected int titleBarId = 0;
    protected int customTitleBarId = 0;
    protected int customTitleBarResId = 0;
    /** 是否启用标题栏 */
    protected boolean titleBarEnabled = true;
    /** 是否使用自定义标题栏 */
    protected boolean useCustomTitleBar = true;
    /** 是否隐藏标题栏上的返回按钮 */
    protected boolean hideBackButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before every hook, so hooks that read the intent or call setContentView work on an
        // activity that is already set up.
        super.onCreate(savedInstanceState);

        // 1、窗口样式
        prepareWindow();
        applyWindowStyle();
        initWindowStyle();

        // 2、读取参数
        initDataFromIntent();
        readArguments();
        readIntent();
        readIntentData();
        readIntentExtras();
        readGroupExtras();
        parseArgs();
        parseIntent();
        loadArgs();
        fillData();
        onDataLoaded0();
        initData();

        // 3、初始化界面
        initViewModel();
        // A subclass sets a title bar id field and calls setContentView in one of these hooks.
        // They must finish before initTitleBar, because getTitleBar needs both the content view
        // and the id. initViewModel runs just before them.
        initViews(savedInstanceState);
        initView(savedInstanceState);
        onInitView(savedInstanceState);
        init(savedInstanceState);

        // 4、标题栏
        initTitleBar();
        setupToolbar();

        // 5、事件监听
        bindListeners();
        // Listener hooks run after the title bar step, so they can reach the title bar's buttons
        // through getTitleBar.
        initListeners();
        setListeners();
        setupListeners();
        addEventListeners();

        // 6、界面初始化完成后的处理
        setupLogic();
        // Post-init hooks run last, after views and listeners exist. Only afterCreate receives the
        // saved-state bundle.
        afterInitViews();
        afterCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从其它界面返回时重新应用窗口样式
        refreshWindow();
        // Only these two window hooks run again on resume; the other window hooks run once, in
        // onCreate.
        reapplyWindowStyle();
    }

    // ------------------------------------------------------------ 模板方法（子类按需重写）
    protected void prepareWindow() {
    }

    protected void applyWindowStyle() {
    }

    protected void initWindowStyle() {
    }

    protected void refreshWindow() {
    }

    protected void reapplyWindowStyle() {
    }

    protected void initDataFromIntent() {
    }

    protected void readArguments() {
    }

    protected void readIntent() {
    }

    protected void readIntentData() {
    }

    protected void readIntentExtras() {
    }

    protected void readGroupExtras() {
    }

    protected void parseArgs() {
    }

    protected void parseIntent() {
    }

    protected void loadArgs() {
    }

    protected void fillData() {
    }

    protected void onDataLoaded0() {
    }

    protected void initData() {
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void initView(Bundle savedInstanceState) {
    }

    protected void onInitView(Bundle savedInstanceState) {
    }

    protected void init(Bundle savedInstanceState) {
    }

    /**
     * 初始化标题栏：hideBackButton 为真时隐藏返回按钮，标题栏未启用时隐藏标题栏.
     */
    protected void initTitleBar() {
        // Does nothing when no title bar is found. hideBackButton and titleBarEnabled are read
        // only here, so they must be set by an earlier hook in onCreate.
        CustomeTitleBar titleBar = getTitleBar();
        if (titleBar != null) {
            if (hideBackButton)
                titleBar.setLeftBackButtonVisible(false);
            if (!titleBarEnabled)
                titleBar.setVisibility(View.GONE);
        }
    }

    protected void setupToolbar() {
    }

    protected void bindListeners() {
    }

    protected void initListeners() {
    }

    protected void setListeners() {
    }

    protected void setupListeners() {
    }

    protected void addEventListeners() {
    }

    protected void initViewModel() {
    }

    protected void setupLogic() {
    }

    protected void afterInitViews() {
    }

    protected void afterCreate(Bundle savedInstanceState) {
    }

    // ------------------------------------------------------------ 标题栏
    private CustomeTitleBar titleBar = null;

    /**
     * 界面布局中的标题栏（id由子类在setContentView前通过 titleBarResId 等字段指定），没有时返回null.
     */
    public CustomeTitleBar getTitleBar() {
        // The lookup repeats while titleBar is null, so a call made before setContentView does not
        // stop a later call from finding the bar. Once the bar is found it is cached and the id
        // fields are no longer read.
        if (titleBar == null) {
            // Example: if titleBarResId is 0 and titleBarId is set, titleBarId is used whatever
            // the two custom ids hold.
            int id = titleBarResId != 0 ? titleBarResId : titleBarId != 0 ? titleBarId
                    : customTitleBarId != 0 ? customTitleBarId : customTitleBarResId;
            // With all four ids zero, no lookup happens and null is returned. The view with the
            // chosen id must be a CustomeTitleBar, or the cast throws ClassCastException.
            if (id != 0)
                titleBar = (CustomeTitleBar) findViewById(id);
        }
        return titleBar;
    }

    public CustomeTitleBar getCustomTitleBar() {
        return getTitleBar();
    }

    public CustomeTitleBar getCustomeTitleBar() {
        return getTitleBar();
    }

    public CustomeTitleBar getCustomTitle() {
        return getTitleBar();
    }

    public CustomeTitleBar getTitleBarView() {
        return getTitleBar();
    }

    public CustomeTitleBar getTitleBarController() {
        return getTitleBar();
    }

    /**
     * 界面标题同时显示在标题栏上.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Runs on each setTitle. If the title bar has not been found yet, only the title bar
        // update is skipped.
        CustomeTitleBar titleBar = getTitleBar();
        if (titleBar != null)
            titleBar.getTitleView().setText(title);
    }

    // ------------------------------------------------------------ 便捷方法
    public Activity self() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public Activity getThisActivity() {
        return this;
    }

    public Activity getContext() {
        return this;
    }

    public String getResString(int resId) {
        return getString(resId);
    }

    public String getStr(int resId) {
        return getString(resId);
    }

    public String str(int resId) {
        return getString(resId);
    }

    public String getStringRes(int resId) {
        return getString(resId);
    }

    public String getStringById(int resId) {
        return getString(resId);
    }

    /**
     * 取字符串资源并以参数格式化（资源中的占位符为 {0}、{1} ...）.
     */
    public String formatStringRes(int resId, Object... args) {
        // MessageFormat formats each argument by its type and locale. For example, a resource "{0}
        // members" with argument 1234 gives "1,234 members" in an English locale. A single quote
        // in the resource is an escape character, so a literal apostrophe must be written twice.
        return MessageFormat.format(getString(resId), args);
    }

    public MyApplication getApp() {
        return MyApplication.getApp(this);
    }

    public AppComponents getMyApplication() {
        return getAppHelper();
    }

    public AppComponents getAppHelper() {
        // Every AppComponents getter in this class routes through this method to the application's
        // components object.
        return getApp().getAppHelper();
    }

    public AppComponents getAppComponents() {
        return getAppHelper();
    }

    public AppComponents appHelper() {
        return getAppHelper();
    }

    public AppComponents getChatManager() {
        return getAppHelper();
    }

    public AppComponents getImClient() {
        return getAppHelper();
    }

    public AppComponents getChatService() {
        return getAppHelper();
    }

    public AppComponents getMainApp() {
        return getAppHelper();
    }

    public AppComponents getCacheManager() {
        return getAppHelper();
    }

    public AppComponents getRainbowApp() {
        return getAppHelper();
    }

    public UserEntity getLocalUser() {
        // All four user getters return getAppHelper().getCurrentUser().
        return getAppHelper().getCurrentUser();
    }

    public UserEntity getLocalUserInfo() {
        return getAppHelper().getCurrentUser();
    }

    public UserEntity getLoginUser() {
        return getAppHelper().getCurrentUser();
    }

    public UserEntity getCurrentUser() {
        return getAppHelper().getCurrentUser();
    }
}
