/*
 * Builds the discover screen: a row of four top tabs over one content area, where tabs 0 and 1
 * both show a single Flutter child fragment (tag "flutter_fragment") and switch its home page,
 * while tabs 2 and 3 only show a toast and fall back to the previous tab. A mall request is held
 * in mallRequested until the tab views exist, then applied by showMallTab, either at once or from
 * onFragmentShown. The Flutter fragment's fullscreen callbacks drive the host MainActivity's pager
 * swiping, its bottom navigation bar and the header background. onDestroy turns swiping and the
 * bottom bar back on before tearing down the WebView.
 */
package com.selsatec.chat.logic.discover;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.ViewPager4Fixed;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;

/**
 * 发现Fragment
 * - 0 商城：Flutter商城页面
 * - 1 娱乐：Flutter直播页面
 * - 2 短视频：开发中
 * - 3 AI工具：开发中
 */
public class DiscoverFragment extends BaseFragment {

    private static final String TAG = "DiscoverFragment";

    // 背景容器（根据Tab切换不同背景）
    private FrameLayout contentContainer;

    // 顶部Tab栏
    private TextView mallTab;
    private TextView liveTab;
    private TextView shortVideoTab;
    private TextView aiTab;
    private View indicator0;
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View tab0Layout;
    private View tab1Layout;
    private View tab2Layout;
    private View tab3Layout;
    private LinearLayout tabsContainer;

    // 占位布局（短视频、AI工具）
    private View placeholderLayout;
    private TextView placeholderTitle;
    private TextView placeholderDesc;
    private ImageView placeholderImage;

    // 顶部渐变背景（全屏Flutter页面时隐藏）
    private View headerBg;

    // Flutter 商城容器
    private View mallContainer;

    // Flutter Fragment
    private MallFlutterFragment mallFragment;

    // WebView 布局
    private View webViewLayout;

    // ========== 内置 WebView 方案相关 ==========
    // WebView 顶部占位（用于避让顶部Tab栏）
    private View webViewTopSpacer;
    // WebView 容器
    private FrameLayout webViewContainer;
    // WebView 引用
    private WebView webView;
    // 进度条
    private ProgressBar progressBar;
    /**
     * Not read anywhere in the code shown.
     */
    private boolean navHidden = false;

    /**
     * Set by the first onFragmentShown and by any selectTab on tab 0 or 1, so later
     * onFragmentShown calls skip the initial selectTab(0).
     */
    private boolean mallLoaded = false;

    /**
     * Index of the tab whose content is shown; it starts at 0 to match the default mall styling.
     * Tabs 2 and 3 never stay here, because selectTab restores the previous value.
     */
    private int currentTab = 0;
    /**
     * Set by requestMallTab and cleared only inside showMallTab once the tab views exist, so a
     * request made before createContentView is replayed by onFragmentShown.
     */
    private boolean mallRequested = false;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.main_discover_fragment, root, false);

        // Tab栏
        mallTab = v.findViewById(R.id.discover_tab_mall);
        liveTab = v.findViewById(R.id.discover_tab_live);
        shortVideoTab = v.findViewById(R.id.discover_tab_short_video);
        aiTab = v.findViewById(R.id.discover_tab_ai);
        indicator0 = v.findViewById(R.id.discover_tab_indicator_0);
        indicator1 = v.findViewById(R.id.discover_tab_indicator_1);
        indicator2 = v.findViewById(R.id.discover_tab_indicator_2);
        indicator3 = v.findViewById(R.id.discover_tab_indicator_3);
        tab0Layout = v.findViewById(R.id.discover_tab_0_layout);
        tab1Layout = v.findViewById(R.id.discover_tab_1_layout);
        tab2Layout = v.findViewById(R.id.discover_tab_2_layout);
        tab3Layout = v.findViewById(R.id.discover_tab_3_layout);
        tabsContainer = v.findViewById(R.id.discover_tabs_container);
        // Needs tabsContainer already found, so it must stay after the lookups above.
        applyTabsTopPadding();

        // 内容容器
        contentContainer = v.findViewById(R.id.discover_content_container);

        // 占位布局（短视频、AI工具）
        placeholderLayout = v.findViewById(R.id.discover_placeholder_layout);
        placeholderTitle = v.findViewById(R.id.discover_placeholder_title);
        placeholderDesc = v.findViewById(R.id.discover_placeholder_desc);
        placeholderImage = v.findViewById(R.id.discover_placeholder_image);

        // 背景和内容区域
        headerBg = v.findViewById(R.id.discover_header_bg);
        mallContainer = v.findViewById(R.id.discover_mall_container);

        // 默认显示商城背景
        updateBackground(0);

        // 初始化 WebView 相关视图
        webViewLayout = v.findViewById(R.id.discover_webview_layout);
        webViewTopSpacer = v.findViewById(R.id.discover_webview_top_spacer);
        webViewContainer = v.findViewById(R.id.discover_webview_container);
        progressBar = v.findViewById(R.id.discover_webview_progress);
        // Sizes the top spacer so WebView content starts below the status bar and the tab row.
        applyHeaderHeight();

        return v;
    }

    @Override
    protected void bindClickListeners() {
        // Tab点击
        tab0Layout.setOnClickListener(v -> onMallClick(v));
        tab1Layout.setOnClickListener(v -> onLiveClick(v));
        tab2Layout.setOnClickListener(v -> onShortVideoClick(v));
        tab3Layout.setOnClickListener(v -> onAiClick(v));

        // 初始化指示器位置
        updateTabIndicators(0);
    }

    /**
     * 将 URL 交给商城 Flutter 页面
     */
    public void loadWebUrl(String url) {
        // Does nothing before the first selectTab on tab 0 or 1 has created or found the Flutter
        // fragment; the URL is passed to notifyLanguageChanged.
        if (mallFragment != null) {
            mallFragment.notifyLanguageChanged(url);
        }
    }

    /**
     * 首次显示时加载商城，并处理待打开的商城请求
     */
    public void onFragmentShown() {
        // Both branches end by replaying a pending mall request; the first call also selects tab
        // 0, which creates or reattaches the Flutter fragment.
        if (mallLoaded) {
            if (mallRequested) {
                showMallTab();
            }
        } else {
            mallLoaded = true;
            selectTab(0);
            if (mallRequested) {
                showMallTab();
            }
        }
    }

    @Override
    public void onDestroy() {
        // 恢复 ViewPager 滑动
        setViewPagerSwipe(true);
        // 恢复底部导航栏
        setBottomNavVisible(true);

        if (webView != null) {
            // The page is emptied and history cleared first, then the view is removed from its
            // parent before destroy(), as the Android WebView lifecycle expects.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * 检查商城页面是否可以返回
     */
    public boolean canMallGoBack() {
        // Back presses reach the Flutter page only while the mall tab is current; the result is
        // whatever handleBackPressed returns, so that call also runs its own back handling.
        if (currentTab == 0 && mallFragment != null) {
            return mallFragment.handleBackPressed();
        }
        return false;
    }

    public boolean isMallFullScreen() {
        // False on every tab but 0, and false before the Flutter fragment exists.
        return currentTab == 0 && mallFragment != null && mallFragment.isFullscreen();
    }

    private void selectTab(int index) {
        styleTab(mallTab, index == 0);
        styleTab(liveTab, index == 1);
        styleTab(shortVideoTab, index == 2);
        styleTab(aiTab, index == 3);
        indicator0.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
        indicator1.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        indicator2.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
        indicator3.setVisibility(index == 3 ? View.VISIBLE : View.INVISIBLE);

        // Saved before currentTab changes so the tab 2 and 3 branches can restore it.
        int previousTab = currentTab;
        currentTab = index;

        // 更新背景
        updateBackground(index);

        // Tabs 0 and 1 share one Flutter fragment; setHomeTab(index) picks the page, so switching
        // between them never starts a new Flutter view.
        if (index == 0 || index == 1) {
            mallLoaded = true;
            headerBg.setVisibility(View.VISIBLE);
            mallContainer.setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.GONE);

            // 根据index获取或创建Flutter Fragment
            FragmentManager fm = getChildFragmentManager();
            // Looking up by tag reuses a fragment the child FragmentManager kept across view
            // recreation instead of adding a second one; the listener is bound again because the
            // field may still be null in that case.
            Fragment existingFragment = fm.findFragmentByTag("flutter_fragment");

            // If a fragment with this tag exists but is not a MallFlutterFragment, mallFragment
            // keeps its earlier value, which may be null, and setHomeTab is skipped.
            if (existingFragment == null) {
                // 创建新的Flutter Fragment
                mallFragment = MallFlutterFragment.newInstance();
                bindMallListener();
                fm.beginTransaction()
                        .replace(R.id.discover_mall_container, mallFragment, "flutter_fragment")
                        .commit();
            } else if (existingFragment instanceof MallFlutterFragment) {
                // 复用已存在的Fragment
                mallFragment = (MallFlutterFragment) existingFragment;
                bindMallListener();
            }

            // 切换到指定页面
            if (mallFragment != null) {
                mallFragment.setHomeTab(index);
            }
            return;
        } else if (index == 2) {
            // Tabs 2 and 3 return early, so the container visibility stays as it was; the
            // previous tab, its background and its indicator come back.
            Toast.makeText(getContext(), "开发中", Toast.LENGTH_SHORT).show();
            // Example: with the live tab showing (1), tapping tab 3 styles tab 3 selected for a
            // moment, then currentTab goes back to 1 and the black background and live indicator
            // return.
            currentTab = previousTab;
            updateBackground(currentTab);
            updateTabIndicators(currentTab);
            return;
        } else if (index == 3) {
            Toast.makeText(getContext(), "开发中", Toast.LENGTH_SHORT).show();
            currentTab = previousTab;
            updateBackground(currentTab);
            updateTabIndicators(currentTab);
            return;
        }

        // 非商城/直播，显示占位内容
        headerBg.setVisibility(View.VISIBLE);
        mallContainer.setVisibility(View.GONE);
        placeholderLayout.setVisibility(View.VISIBLE);
        
        // 隐藏WebView层
        webViewLayout.setVisibility(View.GONE);

        updatePlaceholder(index);
    }

    /**
     * 更新占位内容
     */
    private void updatePlaceholder(int index) {
        // Indexes other than 0, 2 and 3 leave the previous title and description text, but the
        // colours below are still applied.
        switch (index) {
            case 0: // 商城
                placeholderTitle.setText(R.string.discover_tab_mall_placeholder);
                placeholderDesc.setText(R.string.discover_tab_mall_desc);
                break;
            case 2: { // 短视频
                placeholderTitle.setText(R.string.discover_tab_short_video_placeholder);
                placeholderDesc.setText(R.string.discover_tab_short_video_desc);
                break;
            }
            case 3: { // AI工具
                placeholderTitle.setText(R.string.discover_tab_ai_tools_placeholder);
                placeholderDesc.setText(R.string.discover_tab_ai_tools_desc);
                break;
            }
            default:
                break;
        }

        // 统一使用白色文字
        placeholderTitle.setTextColor(0xFFFFFFFF);
        // Alpha 0xB0 is about 69% opacity, so the description is dimmer than the fully opaque
        // title.
        placeholderDesc.setTextColor(0xB0FFFFFF);

        // 图标颜色也跟随白色
        if (placeholderImage != null) {
            // Tints the icon white at alpha 0x4D, about 30% opacity.
            placeholderImage.setColorFilter(0x4DFFFFFF);
        }
    }

    private void styleTab(TextView tab, boolean selected) {
        // Unselected tabs use white at alpha 0x99 (60%); the size is in sp, so a selected tab
        // grows from 15sp to 16sp.
        tab.setTextColor(selected ? 0xFFFFFFFF : 0x99FFFFFF);
        tab.setTextSize(selected ? 16 : 15);
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // A radius of 0 removes any text shadow the layout may have set.
        tab.setShadowLayer(0, 0, 0, 0);
    }

    /**
     * Repeats the tab styling part of selectTab without touching content, background or
     * currentTab; selectTab calls it to restore the previous tab.
     */
    private void updateTabIndicators(int index) {
        styleTab(mallTab, index == 0);
        styleTab(liveTab, index == 1);
        styleTab(shortVideoTab, index == 2);
        styleTab(aiTab, index == 3);
        indicator0.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
        indicator1.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        indicator2.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
        indicator3.setVisibility(index == 3 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 更新背景
     */
    private void updateBackground(int index) {
        // Callers may run before the views are found; this returns quietly then.
        if (contentContainer == null || placeholderLayout == null) return;

        if (index == 0) {
            // 商城：浅灰纯背景色
            contentContainer.setBackgroundColor(0xFFF7F7F7);
            placeholderLayout.setBackgroundColor(0xFFF7F7F7);
        } else if (index == 1) {
            // 直播：黑色纯背景色
            contentContainer.setBackgroundColor(0xFF000000);
            placeholderLayout.setBackgroundColor(0xFF000000);
        } else {
            // 短视频/AI：根据 Tab 设置渐变背景
            int bgResId;
            if (index == 2) {
                bgResId = R.drawable.discover_bg_short_video;
            } else if (index == 3) {
                bgResId = R.drawable.discover_bg_ai_tools;
            } else {
                // Any index outside 0–3 falls back to the short video drawable.
                bgResId = R.drawable.discover_bg_short_video;
            }

            contentContainer.setBackgroundResource(bgResId);
            placeholderLayout.setBackgroundResource(bgResId);
        }
    }

    private void onMallClick(View tab) {
        selectTab(0);
    }

    private void onLiveClick(View tab) {
        selectTab(1);
    }

    private void onShortVideoClick(View tab) {
        selectTab(2);
    }

    private void onAiClick(View tab) {
        selectTab(3);
    }

    /**
     * Can be called before the view exists; showMallTab then returns early and the flag keeps the
     * request for onFragmentShown.
     */
    public void requestMallTab() {
        mallRequested = true;
        showMallTab();
    }

    private void showMallTab() {
        // Returns when the tab views are not created yet, leaving mallRequested true so the
        // request is not lost.
        if (tab0Layout == null || mallTab == null) return;
        mallRequested = false;
        selectTab(0);
        if (mallFragment != null) {
            // Skipped if no Flutter fragment is bound after selectTab(0).
            mallFragment.requestOpenMallOnly();
        }
    }

    // ========== 全屏/状态栏控制 ==========

    private void setViewPagerSwipe(boolean enabled) {
        // Nothing happens when the host is not MainActivity or the fragment is detached, since
        // getActivity() is then not a MainActivity.
        if (!(getActivity() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) getActivity();
        ViewPager4Fixed vp = activity.getViewPager();
        if (vp != null) {
            vp.setSwipeEnabled(enabled);
            Log.d(TAG, "ViewPager swipe enabled: " + enabled);
        }
    }

    /**
     * 隐藏/显示底部导航栏
     *
     * @param visible true显示，false隐藏
     */
    private void setBottomNavVisible(boolean visible) {
        if (!(getActivity() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) getActivity();
        // The animation and visibility changes are posted to the activity's UI thread, as Android
        // requires for view changes.
        activity.runOnUiThread(() -> applyBottomNav(activity, visible));
    }

    private void applyBottomNav(MainActivity activity, boolean visible) {
        View bottomNav = activity.findViewById(R.id.bottomNavContainer);
        if (bottomNav != null) {
            // On show, the bar is made visible before sliding up over 280ms so the slide can be
            // seen; on hide, it slides down by its own height over 200ms and only becomes
            // INVISIBLE once the animation ends.
            if (visible) {
                bottomNav.setVisibility(View.VISIBLE);
                bottomNav.animate()
                        .translationY(0)
                        .setDuration(280)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else {
                bottomNav.animate()
                        .translationY(bottomNav.getHeight())
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(() -> bottomNav.setVisibility(View.INVISIBLE))
                        .start();
            }
            Log.d(TAG, "Bottom navigation animate: " + (visible ? "show" : "hide"));
        }
        if (headerBg != null) {
            // The header background follows the bottom bar: GONE while hidden, so a fullscreen
            // Flutter page is not covered at the top.
            headerBg.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void applyTabsTopPadding() {
        if (tabsContainer == null) return;
        int statusBarHeight = getStatusBarHeight();
        // The 8 here is raw pixels, not dp: a 72px status bar gives a top padding of 80px.
        int extraPadding = 8;
        tabsContainer.setPadding(
                tabsContainer.getPaddingLeft(),
                statusBarHeight + extraPadding,
                tabsContainer.getPaddingRight(),
                tabsContainer.getPaddingBottom()
        );
    }

    private void applyHeaderHeight() {
        int statusBarHeight = getStatusBarHeight();
        // Example at density 3.0 with a 72px status bar: 72 + 132 + 48 gives a spacer of 252px.
        int tabsHeight = (int) (44 * getResources().getDisplayMetrics().density);
        int extraPadding = (int) (16 * getResources().getDisplayMetrics().density);
        int totalHeight = statusBarHeight + tabsHeight + extraPadding;
        if (webViewTopSpacer != null) {
            ViewGroup.LayoutParams params = webViewTopSpacer.getLayoutParams();
            params.height = totalHeight;
            webViewTopSpacer.setLayoutParams(params);
        }
    }

    private void bindMallListener() {
        if (mallFragment != null) {
            // Each callback passes its boolean straight on, unchanged, to the pager swipe and
            // bottom bar helpers.
            mallFragment.setFullscreenListener(new MallFlutterFragment.FullscreenListener() {
                @Override
                public void setStatusBarHidden(boolean hidden) {
                    setViewPagerSwipe(hidden);
                }

                @Override
                public void setNavigationBarHidden(boolean hidden) {
                    setBottomNavVisible(hidden);
                }
            });

            // Applies fullscreen at once when rebinding to a fragment that is already fullscreen,
            // since no callback may fire for a state it is already in.
            if (mallFragment.isFullscreen()) {
                setViewPagerSwipe(false);
                setBottomNavVisible(false);
            }
        }
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        try {
            Resources resources = getResources();
            // Reads the platform's status bar dimension by name; a result of 0 means it was not
            // found, and 0 is then returned.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
            return 0;
        } catch (Exception e) {
            // 默认值
            return (int) (24 * getResources().getDisplayMetrics().density);
        }
    }
}
