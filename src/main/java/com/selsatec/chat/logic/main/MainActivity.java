package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.ViewPager4Fixed;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.cloud.CloudFragment;
import com.selsatec.chat.logic.discover.DiscoverFragment;
import com.selsatec.chat.logic.home.HomeFragment;
import com.selsatec.chat.logic.main.mainimpl.AbstractMainActivity;
import com.selsatec.chat.logic.meeting.MeetingController;
import com.selsatec.chat.logic.meeting.MeetingDeepLinks;
import com.selsatec.chat.logic.meeting.VoiceRoomKeepAliveService;
import com.selsatec.chat.logic.more.MyFragment;

import app.chat.util.Translator;
import app.helpers.HiddenTitleBarController;
import app.helpers.HiddenTitleBarPage;
import app.helpers.HiddenTitleBarScreen;
import app.helpers.HiddenTitleBarView;
import app.helpers.MessageBadgeView;
import app.helpers.MessageTitleBar;

/**
 * APP主界面：底部5个Tab（首页/金融、消息、发现/商城、AI、我的），内容区为不可滑动的 ViewPager。
 */
public class MainActivity extends AbstractMainActivity {

    /** 各Tab的索引（即 ViewPager 中的页序号） */
    public static final int TAB_HOME = 0;
    public static final int TAB_ALARMS = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_CLOUD = 3;
    public static final int TAB_MY = 4;

    private static final int[] TAB_IDS = {R.id.main_tab_home, R.id.main_tab_alarms, R.id.main_tab_discover, R.id.main_tab_cloud, R.id.main_tab_my};
    private static final int[] TAB_LABEL_IDS = {R.id.main_tab_home_label, R.id.main_tab_alarms_label, R.id.main_tab_discover_label, R.id.main_tab_cloud_label, R.id.main_tab_my_label};
    private static final int[] TAB_LABEL_RES = {R.string.main_tab_home, R.string.main_tab_alarms, R.string.main_tab_discover, R.string.main_tab_cloud, R.string.main_tab_my};

    private ViewPager4Fixed contentViewPager = null;
    private View bottomNavContainer = null;
    private final Fragment[] tabFragments = new Fragment[5];
    private MessageBadgeView messageBadge = null;
    private AlarmsViewModel alarmsViewModel = null;
    private int currentTab = TAB_HOME;

    /** 各Tab的标题栏控制：只有“消息”Tab显示标题栏（含通讯录和“+”菜单），其它Tab隐藏 */
    private MessageTitleBar messageTitleBar = null;
    private HiddenTitleBarController homeTitleBar = null;
    private HiddenTitleBarPage discoverTitleBar = null;
    private HiddenTitleBarScreen cloudTitleBar = null;
    private HiddenTitleBarView myTitleBar = null;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarId = R.id.main_activity_titleBar;
        setContentView(R.layout.main_activity);
        this.titleBarEnabled = true;

        messageTitleBar = new MessageTitleBar(this);
        homeTitleBar = new HiddenTitleBarController(this);
        discoverTitleBar = new HiddenTitleBarPage(this);
        cloudTitleBar = new HiddenTitleBarScreen(this);
        myTitleBar = new HiddenTitleBarView(this);

        contentViewPager = findViewById(R.id.main_content_viewPager);
        bottomNavContainer = findViewById(R.id.bottomNavContainer);

        tabFragments[TAB_HOME] = new HomeFragment();
        tabFragments[TAB_ALARMS] = new AlarmsFragment();
        tabFragments[TAB_DISCOVER] = new DiscoverFragment();
        tabFragments[TAB_CLOUD] = new CloudFragment();
        tabFragments[TAB_MY] = new MyFragment();

        // 各Tab页常驻内存，切换时不重建
        contentViewPager.setOffscreenPageLimit(tabFragments.length - 1);
        contentViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return tabFragments[position];
            }

            @Override
            public int getCount() {
                return tabFragments.length;
            }
        });

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> selectTab(index));
        }

        // “消息”Tab上的未读数角标
        ViewGroup alarmsTab = findViewById(R.id.main_tab_alarms_frame);
        messageBadge = new MessageBadgeView(this, alarmsTab);
        alarmsTab.addView(messageBadge.getBadgeView());
        messageBadge.setMessageCount(0);

        alarmsViewModel = new ViewModelProvider(this).get(AlarmsViewModel.class);
        alarmsViewModel.getUnreadCount().observe(this, count -> messageBadge.setMessageCount(count == null ? 0 : count));
        // 消息列表有变化时重新统计未读数
        alarmsViewModel.getReloadSignal().observe(this, v -> alarmsViewModel.loadUnreadCountInBackground());

        updateNavLabelsOnUi();
        selectTab(TAB_HOME);
    }

    /**
     * 长按消息列表项时需要触点坐标来定位弹出菜单。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Fragment alarms = tabFragments[TAB_ALARMS];
        if (alarms instanceof AlarmsFragment && alarms.isAdded())
            ((AlarmsFragment) alarms).onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (alarmsViewModel != null)
            alarmsViewModel.loadUnreadCountInBackground();
        // 会议邀请链接（启动屏 LaunchScreenActivity 记下的房间号）：登录进入主界面后加入该会议
        String pendingRoom = MeetingDeepLinks.consumePendingRoom();
        if (pendingRoom != null)
            MeetingController.joinMeeting(this, pendingRoom);
    }

    /**
     * 切换到指定Tab。
     */
    private void selectTab(int index) {
        if (index < 0 || index >= tabFragments.length)
            return;
        currentTab = index;
        contentViewPager.setCurrentItem(index, false);
        refreshTabSelection();
        refreshTitleBar();
        // 页面在 ViewPager 布局后才挂载，故延后通知该页已显示
        contentViewPager.post(() -> onTabShown(index));
    }

    /**
     * 通知Tab页已显示：Flutter 承载页此时才按需加载。
     */
    private void onTabShown(int index) {
        Fragment f = tabFragments[index];
        if (f == null || !f.isAdded())
            return;
        if (f instanceof HomeFragment) {
            ((HomeFragment) f).tryLoadFinance();
        } else if (f instanceof DiscoverFragment) {
            ((DiscoverFragment) f).onFragmentShown();
        } else if (f instanceof CloudFragment) {
            ((CloudFragment) f).ensureFlutterLoaded();
        } else if (f instanceof MyFragment) {
            ((MyFragment) f).loadFlutterFragment();
        }
    }

    private void refreshTitleBar() {
        switch (currentTab) {
            case TAB_ALARMS:
                messageTitleBar.showMessageTitle();
                break;
            case TAB_HOME:
                homeTitleBar.hideTitleBar();
                break;
            case TAB_DISCOVER:
                discoverTitleBar.hideTitleBar();
                break;
            case TAB_CLOUD:
                cloudTitleBar.hideTitleBar();
                break;
            case TAB_MY:
                myTitleBar.hideTitleBar();
                break;
        }
    }

    private void refreshTabSelection() {
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == currentTab);
            ((TextView) findViewById(TAB_LABEL_IDS[i])).setTextColor(getResources().getColor(i == currentTab ? R.color.main_tab_selected : R.color.main_tab_normal));
        }
    }

    /**
     * 供各Tab页（含 Flutter 页）在任意线程调用：切换Tab，openMallOnly 时在“发现”页直接打开商城。
     */
    public void selectTabOnUi(Integer index, boolean openMallOnly) {
        runOnUiThread(() -> {
            if (openMallOnly && tabFragments[TAB_DISCOVER] instanceof DiscoverFragment) {
                ((DiscoverFragment) tabFragments[TAB_DISCOVER]).requestMallTab();
            }
            selectTab(index);
        });
    }

    /**
     * 请求（在UI线程）刷新底部导航栏：重新显示并刷新选中状态和未读数。
     */
    public void postBottomNavRefresh() {
        if (bottomNavContainer == null)
            return;
        bottomNavContainer.post(() -> {
            bottomNavContainer.setVisibility(View.VISIBLE);
            bottomNavContainer.setTranslationY(0);
            refreshTabSelection();
            alarmsViewModel.loadUnreadCountInBackground();
        });
    }

    /**
     * 语言切换后刷新底部导航栏文字。
     */
    public void updateNavLabelsOnUi() {
        runOnUiThread(() -> {
            for (int i = 0; i < TAB_LABEL_IDS.length; i++) {
                ((TextView) findViewById(TAB_LABEL_IDS[i])).setText(TAB_LABEL_RES[i]);
            }
            Fragment alarms = tabFragments[TAB_ALARMS];
            if (alarms instanceof AlarmsFragment && alarms.isAdded())
                ((AlarmsFragment) alarms).updateLabels();
            // 同步各 Flutter 页面的语言（Dart 端 onLanguageChanged）
            String lang = Translator.getLanguage(this);
            ((HomeFragment) tabFragments[TAB_HOME]).openFinanceRoute(lang);
            ((DiscoverFragment) tabFragments[TAB_DISCOVER]).loadWebUrl(lang);
            ((CloudFragment) tabFragments[TAB_CLOUD]).notifyLanguageChanged(lang);
            ((MyFragment) tabFragments[TAB_MY]).pushMessageToFlutter(lang);
        });
    }

    /**
     * 语音房最小化：显示桌面悬浮窗并保活。
     */
    public void showVoiceRoomFloating(String title, boolean isHost, boolean isListener, boolean nativeAudioActive, boolean isLive, String hostAvatar) {
        runOnUiThread(() -> {
            VoiceRoomKeepAliveService.requestOverlayPermission(this);
            VoiceRoomKeepAliveService.startKeepAlive(this, title, isListener, nativeAudioActive, isLive, hostAvatar);
        });
    }

    /**
     * 语音房结束：移除悬浮窗并停止保活服务。
     */
    public void endVoiceRoomOnUi() {
        runOnUiThread(() -> VoiceRoomKeepAliveService.stopKeepAlive(this));
    }

    public ViewPager4Fixed getContentViewPager() {
        return contentViewPager;
    }

    public ViewPager4Fixed getViewPager() {
        return contentViewPager;
    }

    /**
     * 返回键先交给当前Tab页（Flutter 页有自己的返回栈）。
     */
    @Override
    public void onBackPressed() {
        Fragment f = tabFragments[currentTab];
        if (f != null && f.isAdded()) {
            if (f instanceof HomeFragment && ((HomeFragment) f).canFinanceGoBack())
                return;
            if (f instanceof DiscoverFragment && ((DiscoverFragment) f).canMallGoBack())
                return;
            if (f instanceof CloudFragment && ((CloudFragment) f).handleBackPressed())
                return;
            if (f instanceof MyFragment && ((MyFragment) f).canFlutterGoBack())
                return;
        }
        super.onBackPressed();
    }
}
