/*
 * Hosts a FinanceFlutterFragment as a child fragment and passes its navigation callbacks on to
 * MainActivity. tryLoadFinance adds the child only when this fragment is attached, its view exists
 * and the child manager has not saved its state; otherwise it sets pendingLoad, and onResume posts
 * another attempt. financeLoaded stops repeat loads once a child is created or found. The host
 * activity asks canFinanceGoBack and isFinanceInputActive for back handling, and onDestroy turns
 * main pager swiping back on.
 */
package com.selsatec.chat.logic.home;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.ViewPager4Fixed;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;

/**
 * 首页碎片容器，承载 Finance Flutter 页面。
 */
public class HomeFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";

    // 用来标记是否已经加载过 Finance Flutter，避免重复加载。
    private boolean financeLoaded = false;

    private FrameLayout flutterContainer;
    private FinanceFlutterFragment financeFragment;
    private View rootView;
    // 记录“首次还没 ready，稍后需要补加载”的状态。
    private boolean pendingLoad = false;

    @Override
    protected void initData() {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.main_home_fragment_flutter,
                container, false);

        flutterContainer = rootView.findViewById(R.id.home_flutter_container);
        return rootView;
    }

    /**
     * 尝试加载 Finance Flutter 页面。
     *
     * 状态暂不可提交时记录下来，待 onResume 时再补加载。
     */
    public void tryLoadFinance() {
        if (financeLoaded) {
            return;
        }
        // Committing a transaction after state is saved throws, so the load waits for onResume
        // instead; a null rootView means createContentView has not run yet.
        if (!isAdded() || rootView == null || getChildFragmentManager().isStateSaved()) {
            pendingLoad = true;
            Log.w(TAG, "Fragment 状态暂不可提交，延迟加载金融 Flutter");
            return;
        }

        pendingLoad = false;
        // Stays false if the tagged fragment is some other type, so a later call tries again.
        financeLoaded = loadFinanceFragment();
    }

    /**
     * 通知 MainActivity 刷新底部导航栏。
     */
    private void showBottomNavigation() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).postBottomNavRefresh();
        } else {
            Log.e(TAG, "getActivity 不是 MainActivity 实例!");
        }
    }

    /**
     * 处理来自 FinanceFlutterFragment 的底部导航按钮显示/隐藏事件。
     */
    private void setBottomNavigationVisible(boolean visible) {
        Log.d(TAG, "setBottomNavigationVisible 被调用，visible=" + visible);
        // The visible flag is only logged; the refresh is requested without it.
        showBottomNavigation();
    }

    /**
     * 控制主 ViewPager 是否允许左右滑动。
     */
    private void setViewPagerSwipeEnabled(boolean enabled) {
        if (getActivity() instanceof MainActivity) {
            ViewPager4Fixed contentViewPager = ((MainActivity) getActivity()).getContentViewPager();
            if (contentViewPager != null) {
                // Lets the Flutter page lock horizontal paging of the main pager, for example
                // while it handles its own gestures.
                contentViewPager.setSwipeEnabled(enabled);
                Log.d(TAG, "ViewPager swipe enabled: " + enabled);
            }
        }
    }

    /**
     * 加载 Finance Flutter 页面
     */
    private boolean loadFinanceFragment() {
        // Looks the child up by tag first, so one restored by the child manager is reused instead
        // of a second one being added.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("finance_flutter_fragment");
        if (fragment == null) {
            // 首次加载时只创建一次实例。
            financeFragment = FinanceFlutterFragment.createInstance();
            financeFragment.setNavigationListener(new FinanceFlutterFragment.NavigationListener() {
                @Override
                public void setNavigationBarVisible(boolean visible) {
                    // The "navigation bar visible" callback is mapped to enabling or disabling
                    // pager swipe.
                    setViewPagerSwipeEnabled(visible);
                }

                @Override
                public void setNavigationBarLightIcons(boolean lightIcons) {
                    // The light-icons callback only triggers a bottom navigation refresh through
                    // setBottomNavigationVisible.
                    setBottomNavigationVisible(lightIcons);
                }

                @Override
                public void refreshNavigationBar() {
                    showBottomNavigation();
                }
            });
            // replace() leaves the Flutter fragment as the only child in the container; commit()
            // runs the transaction later, not at once.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.home_flutter_container, financeFragment, "finance_flutter_fragment")
                    .commit();
            Log.d(TAG, "Flutter Fragment 加载完成");
            return true;
        } else if (fragment instanceof FinanceFlutterFragment) {
            // A restored instance gets the same listener again so its callbacks reach this
            // fragment.
            financeFragment = (FinanceFlutterFragment) fragment;
            financeLoaded = true;
            financeFragment.setNavigationListener(new FinanceFlutterFragment.NavigationListener() {
                @Override
                public void setNavigationBarVisible(boolean visible) {
                    setViewPagerSwipeEnabled(visible);
                }

                @Override
                public void setNavigationBarLightIcons(boolean lightIcons) {
                    setBottomNavigationVisible(lightIcons);
                }

                @Override
                public void refreshNavigationBar() {
                    showBottomNavigation();
                }
            });
            Log.d(TAG, "Flutter Fragment 已存在，复用并重设 listener");
            return true;
        }
        return false;
    }

    /**
     * 将返回事件交给 Finance Flutter 页面处理。
     */
    public boolean canFinanceGoBack() {
        // False when no Flutter fragment exists yet, so the host falls back to its default back
        // behaviour.
        return financeFragment != null && financeFragment.handleBackPressed();
    }

    public boolean isFinanceInputActive() {
        return financeFragment != null && financeFragment.shouldInterceptBack();
    }

    @Override
    public void onDestroy() {
        // Re-enables swiping so a lock set by the Flutter page does not outlive this fragment.
        setViewPagerSwipeEnabled(true);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 页面回到前台时，如果之前因为状态不合法被推迟，就在这里补触发一次。
        if (pendingLoad && rootView != null) {
            // Posting runs the retry after onResume returns, when the child manager accepts
            // commits again.
            rootView.post(this::tryLoadFinance);
        }
    }

    /**
     * 将外部传入的路由转交给 Finance Flutter 页面。
     */
    public void openFinanceRoute(String route) {
        if (financeFragment != null) {
            // The route is handed to notifyLanguageChanged; before the Flutter fragment exists the
            // call does nothing.
            financeFragment.notifyLanguageChanged(route);
        }
    }
}
