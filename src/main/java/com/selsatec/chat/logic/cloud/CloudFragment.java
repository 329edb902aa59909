/*
 * A tab that embeds CloudFlutterFragment as a child fragment in its own container, loaded only
 * when a caller invokes ensureFlutterLoaded. If fragment state is already saved, the attach is
 * marked pending and retried on the next onResume. A host callback turns Flutter's requests into
 * ViewPager swipe changes and bottom navigation refreshes on MainActivity. Back handling and
 * language changes are passed to the child once it exists.
 */
package com.selsatec.chat.logic.cloud;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.ViewPager4Fixed;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;

/**
 * AI 原生应用 Tab 容器：加载 Flutter 模块。
 */
public class CloudFragment extends BaseFragment {
    private static final String TAG = "CloudFragment";
    private static final String CLOUD_FLUTTER_TAG = "cloud_flutter_fragment";

    @Nullable
    private View rootView;
    @Nullable
    private FrameLayout flutterContainer;
    @Nullable
    private CloudFlutterFragment flutterFragment;
    /**
     * Stays false if the tag holds a fragment of another type, so later calls try again.
     */
    private boolean flutterAttached = false;
    /**
     * Set when a commit was not allowed; onResume uses it to retry.
     */
    private boolean pendingAttach = false;

    @Override
    protected void initData() {
        // 不在此处 attach，Flutter 由 ensureFlutterLoaded 按需加载
    }

    @Override
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.main_cloud_fragment_flutter, container, false);
        flutterContainer = rootView.findViewById(R.id.cloud_flutter_container);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Re-enables pager swipe so the pager is not left locked if Flutter had disabled it.
        setSwipeEnabled(true);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAttach && rootView != null) {
            // Posting runs the retry after onResume returns rather than inside it.
            rootView.post(this::ensureFlutterLoaded);
        }
    }

    /**
     * 通知 Flutter 语言变更。
     */
    public void notifyLanguageChanged(@NonNull String languageCode) {
        if (flutterFragment != null) {
            flutterFragment.notifyLanguageChanged(languageCode);
        }
    }

    /**
     * 创建并挂载 FlutterFragment；状态暂不可提交时延迟到 onResume 再加载。
     */
    public void ensureFlutterLoaded() {
        if (flutterAttached) return;
        // Committing after state is saved throws, so the attach waits until the child manager is
        // no longer in saved state.
        if (isAdded() && rootView != null && !getChildFragmentManager().isStateSaved()) {
            pendingAttach = false;
            flutterAttached = attachFlutterFragment();
            return;
        }
        pendingAttach = true;
        Log.w(TAG, "Fragment 状态暂不可提交，延迟加载 AI Flutter");
    }

    private boolean attachFlutterFragment() {
        // After recreation the child manager restores the fragment under this tag. It is reused
        // and given a fresh callback, because hostCallback is a plain field that is not restored.
        Fragment existing = getChildFragmentManager().findFragmentByTag(CLOUD_FLUTTER_TAG);
        if (existing == null) {
            flutterFragment = CloudFlutterFragment.newInstance();
            flutterFragment.setHostCallback(newHostCallback());
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.cloud_flutter_container, flutterFragment, CLOUD_FLUTTER_TAG)
                    .commit();
            Log.d(TAG, "UBO Flutter Fragment 加载完成");
            return true;
        }
        if (existing instanceof CloudFlutterFragment) {
            flutterFragment = (CloudFlutterFragment) existing;
            flutterFragment.setHostCallback(newHostCallback());
            Log.d(TAG, "UBO Flutter Fragment 已存在，复用");
            return true;
        }
        return false;
    }

    private CloudFlutterFragment.HostCallback newHostCallback() {
        return new CloudFlutterFragment.HostCallback() {
            @Override
            public void setSwipeEnabled(boolean enabled) {
                CloudFragment.this.setSwipeEnabled(enabled);
            }
            @Override
            public void setBottomNavVisible(boolean visible) {
                CloudFragment.this.refreshBottomNavigation(visible);
            }
        };
    }

    /** Flutter 页面通知需刷新 MainActivity Bottom navigation */
    private void refreshBottomNavigation(boolean visible) {
        // Only asks MainActivity to refresh; the requested visibility is just logged here.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).postBottomNavRefresh();
            Log.d(TAG, "请求刷新 Bottom navigation，期望 visible=" + visible);
        }
    }

    /**
     * Does nothing when not hosted by MainActivity or when it has no content pager.
     */
    private void setSwipeEnabled(boolean enabled) {
        if (getActivity() instanceof MainActivity) {
            ViewPager4Fixed vp = ((MainActivity) getActivity()).getContentViewPager();
            if (vp != null) {
                vp.setSwipeEnabled(enabled);
                Log.d(TAG, "ViewPager swipe enabled: " + enabled);
            }
        }
    }

    /** 返回键：优先交给 Flutter 处理，未压栈则返回 false */
    public boolean handleBackPressed() {
        // Returns false before the Flutter child is attached, so the host handles back.
        if (flutterFragment != null) {
            return flutterFragment.dispatchBackPressed();
        }
        return false;
    }

    public boolean isFlutterBackBlocked() {
        return flutterFragment != null && flutterFragment.hasBackBlocking();
    }
}
