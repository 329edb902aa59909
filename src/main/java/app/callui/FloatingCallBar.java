/*
 * Keeps one draggable call card laid over whichever activity is in front while a call is
 * minimized, showing the peer's avatar, name and duration text. show stores the peer, duration and
 * a restore action, then adds the card to an activity's content frame. A lifecycle callback,
 * registered on first use, re-adds the card on each resumed activity while showing is set and
 * drops references to destroyed ones. A tap without dragging runs the restore action, deferring it
 * past an image viewer when one hosts the card; reset clears all state and the registration, hide
 * only removes the card.
 */
package app.callui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.lang.ref.WeakReference;

import app.core.ActivityStack;

public final class FloatingCallBar {
    /**
     * Eager singleton; every caller shares the fields below through it.
     */
    private static final FloatingCallBar INSTANCE = new FloatingCallBar();
    private String peerUid;
    /**
     * Initial and reset text; setDuration replaces it and also pushes it into the live label when
     * a card exists.
     */
    private String duration = "00:00";
    /**
     * Set by show; cleared by hide, reset or a tap that defers to an image viewer.
     * onActivityResumed re-adds the card only while it is true.
     */
    private boolean showing = false;
    // 悬浮窗当前所在的 Activity
    private WeakReference<Activity> hostActivityRef;
    // 最近一次可用的 Activity
    private WeakReference<Activity> lastActivityRef;
    /**
     * Card currently attached to a content frame, or null; removeFloatView detaches it and nulls
     * it together with durationView.
     */
    private FrameLayout floatView;
    /**
     * Null whenever no card is attached, so setDuration then only stores the text for the next
     * build.
     */
    private TextView durationView;
    // 点击悬浮窗时恢复通话界面
    private Runnable onRestore;
    // 等图片浏览页关闭后再执行的恢复动作
    private Runnable pendingRestore;
    /**
     * Application the lifecycle callback was registered on; it and lifecycleCallbacks stay null
     * until registerCallbacks finds an Application, and unregisterCallbacks nulls both.
     */
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public static FloatingCallBar getInstance() {
        return INSTANCE;
    }

    private FloatingCallBar() {
    }

    /**
     * Records the activity as last usable and ensures the lifecycle callback exists, without
     * showing anything.
     */
    public void attach(Activity activity) {
        registerCallbacks(activity);
    }

    /**
     * Any earlier card is removed before the new state is stored. If no usable activity is found
     * nothing is added now, but the next resumed activity adds the card because showing is already
     * true.
     */
    public void show(Activity activity, String peerUid, String duration, Runnable onRestore) {
        registerCallbacks(activity);
        removeFloatView();
        this.peerUid = peerUid;
        this.duration = duration;
        this.onRestore = onRestore;
        showing = true;
        showFloatView(activity);
    }

    public void setDuration(String duration) {
        this.duration = duration;
        if (durationView != null) {
            durationView.setText(duration);
        }
    }

    /**
     * Returns the given activity when usable, otherwise falls back in findHostActivity order; null
     * if no candidate is alive.
     */
    public Activity getUsableActivity(Activity activity) {
        registerCallbacks(activity);
        return findHostActivity(activity);
    }

    /**
     * Full teardown: clears peer, pending restore, both activity references and the lifecycle
     * registration, so the next show or attach registers again.
     */
    public void reset() {
        showing = false;
        peerUid = null;
        duration = "00:00";
        pendingRestore = null;
        unregisterCallbacks();
        removeFloatView();
        onRestore = null;
        hostActivityRef = null;
        lastActivityRef = null;
    }

    /**
     * Unlike reset, keeps peerUid, onRestore, lastActivityRef and the lifecycle registration, so a
     * later show can reuse them.
     */
    public void hide() {
        showing = false;
        removeFloatView();
        hostActivityRef = null;
    }

    /**
     * Registers at most one lifecycle callback; checking both fields stops repeated calls from
     * adding duplicates. A null activity takes the Application from the app singleton instead.
     */
    private void registerCallbacks(Activity activity) {
        if (isUsable(activity)) {
            lastActivityRef = new WeakReference<>(activity);
        }
        if (application == null || lifecycleCallbacks == null) {
            Application app;
            if (activity == null) {
                app = MyApplication.getInstance();
            } else {
                app = activity.getApplication();
            }
            application = app;
            if (app != null) {
                lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // Only the host's destruction removes the card; while showing is true the
                        // next resumed activity gets a new one.
                        if ((hostActivityRef == null ? null : hostActivityRef.get()) == activity) {
                            removeFloatView();
                            hostActivityRef = null;
                        }
                        if ((lastActivityRef == null ? null : lastActivityRef.get()) == activity) {
                            lastActivityRef = null;
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (isUsable(activity)) {
                            lastActivityRef = new WeakReference<>(activity);
                        }
                        // A restore parked by closeOrFinish runs on the first resumed activity
                        // that is not an image viewer; it is cleared before running so it fires at
                        // most once, and the early return skips re-showing the card on this
                        // resume.
                        if (pendingRestore != null && !isImageViewer(activity)) {
                            Runnable restore = pendingRestore;
                            pendingRestore = null;
                            restore.run();
                            return;
                        }
                        // Moves the card onto each newly resumed activity; showFloatView removes
                        // it from the previous host first.
                        if (showing) {
                            showFloatView(activity);
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }
                };
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    private void unregisterCallbacks() {
        if (application != null && lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Fields are cleared even when nothing was registered, so registerCallbacks starts fresh.
        lifecycleCallbacks = null;
        application = null;
    }

    private void showFloatView(Activity activity) {
        // Nothing is built until show has stored a peer; a null host or a missing content frame
        // returns early and leaves any existing card in place.
        if (showing && peerUid != null) {
            Activity host = findHostActivity(activity);
            if (host == null) {
                return;
            }
            // The card goes into the activity's android.R.id.content frame, drawn above the
            // activity's own layout.
            FrameLayout content = (FrameLayout) host.findViewById(android.R.id.content);
            if (content != null) {
                removeFloatView();
                hostActivityRef = new WeakReference<>(host);

                // 1. 整个悬浮卡片容器（背景+阴影+边框）
                FrameLayout card = new FrameLayout(host);
                // Semi-opaque fill (alpha 0xEE) with 12dp corners; createBackground adds the thin
                // light border.
                card.setBackground(createBackground(host, 0xEE1D4ED3, 12));
                card.setClickable(true);
                card.setFocusable(true);
                // 阴影
                card.setElevation(dpToPx(host, 10));

                // 2. 内部布局：水平排列 [头像][文字]
                LinearLayout row = new LinearLayout(host);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dpToPx(host, 10), 0, dpToPx(host, 10), 0);
                card.addView(row, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // 3. 头像
                ImageView avatar = new ImageView(host);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dpToPx(host, 40), dpToPx(host, 40));
                row.addView(avatar, avatarLp);

                // 4. 文字区域
                LinearLayout textColumn = new LinearLayout(host);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setGravity(Gravity.CENTER_VERTICAL);
                // Zero width with weight 1 lets the text column take whatever width is left after
                // the 40dp avatar and padding inside the 220dp card.
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                textLp.leftMargin = dpToPx(host, 10);
                row.addView(textColumn, textLp);

                // ---- 标题：名字
                TextView title = new TextView(host);
                title.setText(getDisplayName(peerUid));
                title.setTextColor(0xFFFFFFFF);
                title.setSingleLine(true);
                title.setTextSize(13f);
                title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                textColumn.addView(title);

                // ---- 副标题（时长）
                durationView = new TextView(host);
                durationView.setText(duration);
                // Alpha 0xB3 dims the duration text relative to the opaque white title.
                durationView.setTextColor(0xB3FFFFFF);
                durationView.setSingleLine(true);
                durationView.setTextSize(12f);
                textColumn.addView(durationView);

                bindAvatar(host, peerUid, avatar);

                // 5. 拖拽逻辑
                attachDrag(card, content);

                // 6. 添加到 content 布局
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(host, 220), dpToPx(host, 64));
                // Initial position is top-left, 12dp in and 8dp below the status bar height;
                // attachDrag then moves the card with setX and setY inside the same container.
                lp.gravity = Gravity.START | Gravity.TOP;
                lp.leftMargin = dpToPx(host, 12);
                lp.topMargin = getStatusBarHeight(host) + dpToPx(host, 8);
                content.addView(card, lp);
                floatView = card;
            }
        }
    }

    /**
     * Peers missing from the friends list get the default round avatar; known peers load through
     * AvatarLoader with a Glide manager from the application context.
     */
    private void bindAvatar(Activity context, String peerUid, ImageView imgAvatar) {
        UserEntity user = MyApplication.getInstance().getAppHelper().getFriendsListProvider().findUser(peerUid);
        if (user == null) {
            int defaultAvatar = R.drawable.default_avatar_yuan_40_3x;
            imgAvatar.setImageResource(defaultAvatar);
        } else {
            int defaultAvatar = R.drawable.default_avatar_yuan_40_3x;
            AvatarLoader.loadImageWithManager(com.bumptech.glide.Glide.with(context.getApplicationContext()), user.getUser_uid(), user.getUserAvatarFileName(), imgAvatar, 40, defaultAvatar, true, false);
        }
    }

    /**
     * 依次取：传入的、悬浮窗所在的、最近可用的、当前栈顶的 Activity
     */
    private Activity findHostActivity(Activity activity) {
        // An exception from the activity stack lookup is swallowed and treated as no top activity;
        // null comes back only when none of the four candidates is alive.
        if (isUsable(activity)) {
            return activity;
        }
        Activity host = hostActivityRef == null ? null : hostActivityRef.get();
        if (isUsable(host)) {
            return host;
        }
        Activity last = lastActivityRef == null ? null : lastActivityRef.get();
        if (isUsable(last)) {
            return last;
        }
        Activity top = null;
        try {
            top = ActivityStack.getCurrentActivity();
        } catch (Exception e) {
            // 获取失败时忽略
        }
        if (isUsable(top)) {
            return top;
        }
        return null;
    }

    /**
     * Falls back to the raw peer id when the peer is not in the friends list.
     */
    private String getDisplayName(String peerUid) {
        UserEntity user = MyApplication.getInstance().getAppHelper().getFriendsListProvider().findUser(peerUid);
        if (user == null) {
            return peerUid;
        } else {
            return user.getNickname();
        }
    }

    /**
     * 为悬浮球绑定拖拽逻辑
     */
    private static void attachDrag(View floatingView, FrameLayout container) {
        // Single-element arrays hold state the lambda must change: raw touch-down point, view x/y
        // at touch-down, and whether the move passed the drag threshold.
        final float[] downRaw = new float[2];
        final float[] startPos = new float[2];
        final boolean[] dragged = new boolean[1];

        // Returning true for every action consumes the whole gesture, so a tap is reported only
        // through the explicit performClick below.
        floatingView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downRaw[0] = event.getRawX();
                    downRaw[1] = event.getRawY();
                    // 记录触摸起始时的 View 位置
                    startPos[0] = v.getX();
                    startPos[1] = v.getY();
                    dragged[0] = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Offsets use raw screen coordinates, which stay valid while the view itself
                    // moves under the finger.
                    float dx = event.getRawX() - downRaw[0];
                    float dy = event.getRawY() - downRaw[1];

                    // 判断是否拖拽超过阈值
                    if (Math.abs(dx) > dpToPx(v.getContext(), 4)
                            || Math.abs(dy) > dpToPx(v.getContext(), 4)) {
                        // Once set, dragged stays true until the next touch-down, so moving back
                        // within 4dp still counts as a drag, not a tap.
                        dragged[0] = true;
                    }

                    // Bounds keep the card 8dp from the left, right and bottom edges and below the
                    // status bar. Example at density 2 with a 1080px container and 440px card:
                    // maxX = 1080 - 440 - 16 = 624. If the container is narrower than card plus
                    // margins, maxX drops below minX and clamp returns minX.
                    float minX = dpToPx(v.getContext(), 8);
                    float maxX = container.getWidth() - v.getWidth() - dpToPx(v.getContext(), 8);
                    float minY = getStatusBarHeight(v.getContext());
                    float maxY = container.getHeight() - v.getHeight() - dpToPx(v.getContext(), 8);

                    float newX = clamp(startPos[0] + dx, minX, maxX);
                    float newY = clamp(startPos[1] + dy, minY, maxY);

                    v.setX(newX);
                    v.setY(newY);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_CANCEL is handled like ACTION_UP, so a cancelled gesture that never
                    // passed the threshold also counts as a tap.
                    if (!dragged[0]) {
                        // --- 点击事件：只有没拖动才触发 ---
                        v.performClick();
                        // Reached through the singleton because attachDrag is static and has no
                        // instance.
                        FloatingCallBar.getInstance().closeOrFinish();
                    }
                    return true;

                default:
                    return true;
            }
        });
    }

    private static float clamp(float x, float min, float max) {
        return Math.max(min, Math.min(max, x));
    }

    /**
     * With no restore action a tap tears everything down through reset. Otherwise the card is
     * removed; on an image viewer the viewer is finished and the action parked for
     * onActivityResumed, else it runs at once. In that direct case showing stays true, so the card
     * returns on the next resume unless the action calls hide or reset.
     */
    private void closeOrFinish() {
        Runnable restore = onRestore;
        if (restore != null) {
            removeFloatView();
            Activity host = hostActivityRef == null ? null : hostActivityRef.get();
            // isImageViewer returns false for null, so host is non-null on the finish path.
            if (isImageViewer(host)) {
                // 先关闭图片浏览页，待下一个 Activity 恢复时再执行
                showing = false;
                onRestore = null;
                pendingRestore = restore;
                host.finish();
                return;
            }
            restore.run();
            return;
        }
        reset();
    }

    /**
     * Drops the touch listener and detaches the card from its parent; both view fields are nulled
     * even when no card was attached.
     */
    private void removeFloatView() {
        if (floatView != null) {
            floatView.setOnTouchListener(null);
            //移除悬浮窗口
            if (floatView.getParent() instanceof FrameLayout) {
                ((FrameLayout) floatView.getParent()).removeView(floatView);
            }
        }
        floatView = null;
        durationView = null;
    }

    /**
     * Matches exact class names only, so subclasses of these viewers are not recognized.
     */
    private static boolean isImageViewer(Activity activity) {
        if (activity == null) {
            return false;
        }
        String name = activity.getClass().getName();
        return "com.selsatec.chat.logic.chat_root.sendimg.ChatImageBrowserActivity".equals(name)
                || "com.selsatec.android.widget.ImageViewActivity".equals(name);
    }

    /**
     * Usable means present and neither finishing nor destroyed.
     */
    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
     */
    private static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Reads the platform status_bar_height dimension; returns 0 when that resource is not found.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId =
                context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @NonNull
    private static GradientDrawable createBackground(Activity context, int color, int radius) {
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(context, radius));
        bg.setStroke(dpToPx(context, 1), 0x26FFFFFF);
        return bg;
    }
}
