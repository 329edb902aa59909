/*
 * Adjusts an activity's window so content can extend under the status bar, and sizes views to the
 * status bar height. getStatusBarHeight reads the system dimension and feeds applyStatusBarHeight
 * and fitToolbarStatusBar. setStatusBarStyle writes a fixed set of system UI flags and then calls
 * setLightStatusBar. setLightStatusBar applies the light status bar appearance through the insets
 * controller on API 30+ and through the decor view flags on every level.
 */
package app.ui2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.annotation.Nullable;

public abstract class StatusBarUtils {
    public static void applyStatusBarHeight(View target) {
        if (target != null) {
            int h = getStatusBarHeight(target.getContext());
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            // Views without layout params are left as they are.
            if (lp != null) {
                lp.height = h;
                target.setLayoutParams(lp);
            }

        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;

        try {
            // A missing resource leaves the result at 0. The 24 dp fallback applies only when the
            // lookup throws; for example, density 3.0 gives 72 px.
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                result = context.getResources().getDimensionPixelSize(id);
            }
        } catch (Exception e) {
            float density = context.getResources().getDisplayMetrics().density;
            result = (int)(24.0F * density);
        }

        return result;
    }

    public static void setTranslucentNavigation(Activity activity, boolean isNightMode) {
        Window window = activity.getWindow();
        window.setFlags(134217728, 134217728);
    }

    @TargetApi(30)
    public static void setLightStatusBar(@Nullable Activity activity, boolean light) {
        if (null != activity) {
            int sdk = android.os.Build.VERSION.SDK_INT;
            Window window = activity.getWindow();
            if (null != window) {
                if (sdk >= Build.VERSION_CODES.R) {
                    WindowInsetsController windowInsetsController;
                    if (null != (windowInsetsController = window.getInsetsController())) {
                        // The mask argument limits the change to the light status bar bit, so
                        // other appearance bits on the controller are kept.
                        windowInsetsController.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                }
                // The decor view flag is updated on every API level, including API 30+ where the
                // insets controller was already set above.
                View decorView = window.getDecorView();
                int ui = decorView.getSystemUiVisibility();
                if (light) {
                    ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(ui);
            }
        }
    }

    public static void setTranslucentStatus(Activity activity, boolean isNightMode) {
        Window window = activity.getWindow();
        window.setFlags(67108864, 67108864);
    }

    public static void setStatusBarStyle(Activity activity, boolean light) {
        Window window = activity.getWindow();
        // Clears the same flag value that setTranslucentStatus sets, so calling this afterwards
        // undoes it.
        window.clearFlags(67108864);
        window.addFlags(-2147483648);
        window.setStatusBarColor(0);
        // These values replace every earlier system UI flag on the decor view. setLightStatusBar
        // then adjusts the light status bar flag on top of them.
        int flags = 1280;
        if (light) {
            flags = 9472;
        }

        window.getDecorView().setSystemUiVisibility(flags);
        setLightStatusBar(activity, light);
    }

    /**
     * Lets the content draw under a transparent status bar tinted black at the given alpha
     * (0 = fully transparent, 1 = opaque), and pads the toolbar down by the status bar height so
     * its content stays below the bar. A null toolbar only changes the status bar.
     */
    public static void fitToolbarStatusBar(Activity activity, @Nullable View toolbar, float alpha) {
        Window window = activity.getWindow();
        window.clearFlags(67108864);
        window.addFlags(-2147483648);
        // Alpha is clamped to 0..1 and placed in the top byte of an ARGB color with zero RGB. For
        // example, 0.5 rounds to 128, giving 0x80000000, while 2.0 clamps to 1 and gives
        // 0xFF000000.
        window.setStatusBarColor(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255) << 24);
        View decorView = window.getDecorView();
        // Unlike setStatusBarStyle, this ORs 1280 into the existing flags instead of replacing
        // them.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1280);
        if (toolbar != null) {
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + getStatusBarHeight(activity),
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            // Only a fixed positive height is grown; negative special values are left alone. Each
            // call adds the status bar height again to both the padding and the height.
            if (lp != null && lp.height > 0) {
                lp.height += getStatusBarHeight(activity);
                toolbar.setLayoutParams(lp);
            }
        }
    }
}
