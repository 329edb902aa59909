/*
 * Embeds a Flutter child fragment and routes its requests to the host activity. createView only
 * inflates an empty container. The Flutter fragment is added on the first loadFlutterFragment
 * call, or an existing one under the same tag is reused. Both paths install listeners that map
 * full-screen changes to the host ViewPager's swipe setting, overlay changes to a slide animation
 * of the bottom navigation, and profile requests to UserInfoFlutterActivity, whose OK result
 * triggers refreshUserInfo on the Flutter side. Methods that talk to the Flutter fragment return
 * false or do nothing until it is set.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.ViewPager4Fixed;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.UserInfoFlutterActivity;

import io.flutter.plugin.common.MethodChannel;

public class MyFragment extends BaseFragment {

  private View rootView;
  private FrameLayout flutterContainer;
  private MyFlutterFragment flutterFragment;
  /**
   * Set before attaching, so repeated loadFlutterFragment calls attach at most once per MyFragment
   * instance.
   */
  private boolean flutterAttached = false;

  private static final String TAG = "MyFragment";

  @Override
  protected void initData() {

  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container) {
    rootView = inflater.inflate(R.layout.main_my_fragment_flutter, container, false);
    flutterContainer = rootView.findViewById(R.id.my_flutter_container);

    return rootView;
  }

  public void loadFlutterFragment() {
    if (flutterAttached) {
      return;
    }
    flutterAttached = true;
    attachFlutterFragment();
  }


  private void attachFlutterFragment() {
    FragmentManager fm = getChildFragmentManager();
    // The tag lets a child fragment restored by the FragmentManager, as after activity recreation,
    // be found and reused instead of a second one being added.
    Fragment existingFragment = fm.findFragmentByTag("my_flutter_fragment");
    if (existingFragment == null) {
      flutterFragment = MyFlutterFragment.newInstance();
      // The fullscreen flag is passed unchanged as the host ViewPager's swipe-enabled value.
      flutterFragment.setFullscreenListener(new MyFlutterFragment.FullscreenControlListener() {
        @Override
        public void setFullscreen(boolean fullscreen) {
          setViewPagerSwipeEnabled(fullscreen);
        }

        @Override
        public void setOverlayVisible(boolean visible) {
          animateBottomNavigation(visible);
        }

        @Override
        public void refreshNavigation() {
          if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).postBottomNavRefresh();
          }
        }
      });
      flutterFragment.setProfileListener(new MyFlutterFragment.ProfileRequestListener() {
        @Override
        public void onProfileRequested() {
          // Request code 1 ties the result to the refresh branch in onActivityResult.
          startActivityForResult(UserInfoFlutterActivity.createIntent(getContext()), 1);
        }
      });
      FragmentTransaction ft = fm.beginTransaction();
      ft.replace(R.id.my_flutter_container, flutterFragment, "my_flutter_fragment");
      ft.commit();
      Log.d(TAG, "我的 Flutter Fragment 加载完成");
      return;
    }

    // A reused fragment gets the same listeners as a new one, bound to this MyFragment; a fragment
    // of another type under the tag leaves flutterFragment unset.
    if (existingFragment instanceof MyFlutterFragment) {
      flutterFragment = (MyFlutterFragment) existingFragment;
      flutterAttached = true;
      flutterFragment.setFullscreenListener(new MyFlutterFragment.FullscreenControlListener() {
        @Override
        public void setFullscreen(boolean fullscreen) {
          setViewPagerSwipeEnabled(fullscreen);
        }

        @Override
        public void setOverlayVisible(boolean visible) {
          animateBottomNavigation(visible);
        }

        @Override
        public void refreshNavigation() {
          if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).postBottomNavRefresh();
          }
        }
      });
      flutterFragment.setProfileListener(new MyFlutterFragment.ProfileRequestListener() {
        @Override
        public void onProfileRequested() {
          startActivityForResult(UserInfoFlutterActivity.createIntent(getContext()), 1);
        }
      });
      Log.d(TAG, "我的 Flutter Fragment 已存在，复用");
    }
  }

  public boolean canFlutterGoBack() {
    // False without a Flutter fragment, otherwise whatever its handleBackPressed reports.
    return flutterFragment != null && flutterFragment.handleBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 1) {

      Log.d(TAG, "从个人中心返回, resultCode=" + resultCode);

      if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
      }

      // Only an OK result asks Flutter to reload user info. A missing channel or a failing call is
      // logged and skipped, so super still receives the result.
      if (flutterFragment != null && resultCode == Activity.RESULT_OK) {
        try {
          MethodChannel ch = flutterFragment.getMineChannel();
          if (ch != null) ch.invokeMethod("refreshUserInfo", null);
        } catch (Exception e) {
          Log.w(TAG, "通知 Flutter 刷新用户信息失败: " + e.getMessage());
        }
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroy() {
    // Re-enables swipe so a disabled state set through the Flutter listener does not stay on the
    // host ViewPager after this fragment is gone.
    setViewPagerSwipeEnabled(true);
    super.onDestroy();
  }

  public boolean isFlutterBackHandled() {
    // False without a Flutter fragment, otherwise whether it reports being in the voice-room sub
    // page.
    return flutterFragment != null && flutterFragment.isInVoiceRoomSubPage();
  }

  /**
   * Acts only when the host is MainActivity and it returns a content ViewPager; otherwise the call
   * does nothing.
   */
  private void setViewPagerSwipeEnabled(boolean enabled) {
    if (getActivity() instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) getActivity();
      com.selsatec.android.widget.ViewPager4Fixed vp = mainActivity.getContentViewPager();
      if (vp != null) {
        vp.setSwipeEnabled(enabled);
        Log.d(TAG, "ViewPager swipe enabled: " + enabled);
      }
    }
  }

  private void animateBottomNavigation(final boolean visible) {
    Log.d(TAG, "setBottomNavigationVisible 被调用，visible=" + visible);
    if (getActivity() instanceof MainActivity) {
      final MainActivity mainActivity = (MainActivity) getActivity();
      // runOnUiThread runs the block at once when already on the UI thread and posts it otherwise,
      // so callers on any thread can use this.
      mainActivity.runOnUiThread(() -> {
        // bottomNavContainer is tried first, then bottomNavigationView; if neither exists, nothing
        // animates.
        android.view.View navView = mainActivity.findViewById(R.id.bottomNavContainer);
        if (navView == null) {
          Log.e(TAG, "bottomNavContainer 为 null! 尝试 bottomNavigationView");
          navView = mainActivity.findViewById(R.id.bottomNavigationView);
        }
        if (navView == null) {
          Log.e(TAG, "底部导航栏视图未找到!");
          return;
        }
        if (visible) {
          Log.d(TAG, "导航栏：动画滑入显示");
          // Made visible before sliding back to translationY 0 over 280 ms, so the bar is seen
          // moving in.
          navView.setVisibility(android.view.View.VISIBLE);
          navView.animate()
              .translationY(0)
              .setDuration(280)
              .setInterpolator(new DecelerateInterpolator())
              .start();
        } else {
          Log.d(TAG, "导航栏：动画滑出隐藏");
          final android.view.View view = navView;
          // Slides down by its own height over 250 ms, e.g. 56 px for a 56 px bar, and becomes
          // GONE only at the end so the slide stays visible.
          navView.animate()
              .translationY(navView.getHeight())
              .setDuration(250)
              .setInterpolator(new AccelerateInterpolator())
              .withEndAction(() -> view.setVisibility(android.view.View.GONE))
              .start();
        }
      });
    }
  }

  public void pushMessageToFlutter(String message) {
    if (flutterFragment != null) {
      // Passes the string on as a language-change notice; dropped if the Flutter fragment was
      // never attached.
      flutterFragment.notifyLanguageChanged(message);
    }
  }

  public void notifyFlutterRefresh() {
    if (flutterFragment != null) {
      // Forwarded to notifyMiniWindow; does nothing before the Flutter fragment is attached.
      flutterFragment.notifyMiniWindow();
    }
  }
}
