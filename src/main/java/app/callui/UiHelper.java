/*
 * Static helpers for call screens: a cheap blur made by shrinking a bitmap sixteenfold and
 * stretching it back, with a platform blur effect on Android 12+; a setup that makes a window
 * transparent and edge to edge with light system bar icons; avatar loading that fills a foreground
 * image and a blurred background for the same user; and a display-name fallback chain.
 */
package app.callui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;

import target.ImageLoadCallback;

import com.bumptech.glide.signature.ObjectKey;

import transition.ViewTransition;

public abstract class UiHelper {
    /**
     * Example: a 400x300 source shrinks to 25x18 and is stretched back to 400x300 with filtering,
     * which discards detail; every dimension is kept at least 1.
     */
    public static void setBlurredBitmap(ImageView target, Bitmap source) {
        int w = Math.max(source.getWidth(), 1);
        int h = Math.max(source.getHeight(), 1);
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(w / 16, 1), Math.max(h / 16, 1), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
        target.setImageBitmap(blurred);
        // On API 31+ a 22px blur render effect is also applied to the view itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            target.setRenderEffect(RenderEffect.createBlurEffect(22f, 22f, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Several steps aim at the same result through old and new APIs: deprecated system UI flags
     * for older releases and WindowInsetsController appearance on API 30+.
     */
    public static void setupTransparentWindow(@Nullable final Window window) {
        if (window == null) return;

        // 全屏占满（可选）
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 清除系统自带的窗口背景/阴影，避免任何半透明或主题残留
        window.setBackgroundDrawableResource(android.R.color.transparent);

        final int sdk = Build.VERSION.SDK_INT;

        // 允许自定义绘制系统栏背景
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 设为全透明（低版本可能被忽略，但不影响）
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 关闭系统的 scrim，避免出现灰色对比层覆盖
        if (sdk >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        // 让内容延伸到系统栏区域（需要你在内容侧自行处理 insets/padding）
        if (sdk >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // —— 强制“白色系统栏图标/文字” ——
        final View decor = window.getDecorView();
        if (decor != null) {
            int flags = decor.getSystemUiVisibility();

            // 1) 清除“浅色状态栏”位（=深色图标）
            //    对于 API 23+ 生效于状态栏；对于 API 26+ 也适用于导航栏
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            // 2) 确保没有“浅色导航栏”位（=深色图标）
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            // 3) 建议开启沉浸式+稳定布局，避免触摸唤出后内容跳动（可选）
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            decor.setSystemUiVisibility(flags);

            // 4) API 30+ 的新 API：显式设置外观（作用到状态栏/导航栏）
            if (sdk >= Build.VERSION_CODES.R) {
                WindowInsetsController c = decor.getWindowInsetsController();
                if (c != null) {
                    // APPEARANCE_LIGHT_STATUS_BARS = 深色图标；传 0 表示不用深色样式
                    int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                    c.setSystemBarsAppearance(0, mask);
                }
            }
        }

        // 可选：去掉全局 dimAmount，防止整体压暗导致看起来“像黑色”
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        window.setAttributes(lp);
    }

    /**
     * Passes the user's id, or null for a null user, which leads to the default head image.
     */
    public static void loadAvatar(Context context, UserEntity user, ImageView vUserHead, ImageView vBackground) {
        loadAvatarWithBlur(context, user, user == null ? null : user.getUser_uid(), vUserHead, vBackground);
    }

    public static void loadAvatarWithBlur(Context context, UserEntity user, String userUid,
                                   ImageView vUserHead, ImageView vBackground) {
        // The background is first blurred from the default avatar so it shows something before, or
        // without, a network load.
        vBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int defaultAvatar = R.drawable.default_avatar_yuan_100_3x;
        Drawable defaultDrawable = ContextCompat.getDrawable(context, defaultAvatar);
        setBlurredBitmap(vBackground, drawableToBitmap(defaultDrawable));

        // An entity's id takes precedence over the passed uid; a blank id stops here with the
        // default head image and the default blurred background.
        String loadUid = user == null ? userUid : user.getUser_uid();
        if (loadUid == null || loadUid.trim().length() == 0) {
            vUserHead.setImageResource(defaultAvatar);
            return;
        }
        String fileName = user == null ? null : user.getUserAvatarFileName();
        // The foreground loads through AvatarLoader; the background makes its own Glide request so
        // it receives a raw Bitmap it can blur.
        AvatarLoader.loadImage(context, loadUid, fileName, vUserHead, 10, defaultAvatar, true, false);
        loadBlurredAvatar(context, loadUid, fileName, vBackground);
    }

    /**
     * Fallback chain: remark-aware nickname, then nickname, then uid, each skipped when null or
     * blank; a null user yields the fallback or an empty string. A blank but non-null uid is
     * returned as is.
     */
    public static String getDisplayName(UserEntity user, String fallback) {
        if (user == null) {
            return fallback == null ? "" : fallback;
        }

        String name = user.getNickNameWithRemark();
        if (name == null || name.trim().length() == 0) {
            name = user.getNickname();
        }
        if (name == null || name.trim().length() == 0) {
            name = user.getUser_uid();
        }
        return name == null ? "" : name;
    }

    /**
     * BitmapDrawables return their own bitmap; others are drawn onto a new ARGB_8888 bitmap at
     * intrinsic size, with a minimum of 1 so drawables reporting -1 sizes still render.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static void loadBlurredAvatar(Context context, String userUid, String fileName, ImageView target) {
        // Example: uid u1 with file name f.jpg gives signature key u1_f.jpg and the base URL plus
        // &v=f.jpg; with no file name both fall back to the uid and the bare base URL, so a new
        // file name gets a fresh cache entry.
        String base = AvatarCache.buildAvatarUrl(userUid);
        String signKey = fileName == null || fileName.trim().length() == 0 ? userUid : userUid + "_" + fileName;
        String url = fileName == null || fileName.trim().length() <= 0 ? base
                : base + "&v=" + fileName;
        // Placeholder and error image are the same default avatar.
        int placeholder = R.drawable.default_avatar_yuan_100_3x;
        RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(url)
                .signature(new ObjectKey(signKey))
                .placeholder(placeholder)
                .error(placeholder);
        // Loaded bitmaps and cleared placeholders both go through setBlurredBitmap; a clear with
        // no placeholder leaves the view unchanged.
        request.into(new ImageLoadCallback() {
            @Override
            public void onLoaded(Object resource, ViewTransition transition) {
                setBitmap((Bitmap) resource, transition);
            }

            public void setBitmap(@NonNull Bitmap resource, @Nullable ViewTransition transition) {
                setBlurredBitmap(target, resource);
            }

            @Override
            public void onCleared(@Nullable Drawable placeholder) {
                Bitmap bitmap = drawableToBitmap(placeholder);
                if (bitmap != null) {
                    setBlurredBitmap(target, bitmap);
                }
            }
        });
    }
}
