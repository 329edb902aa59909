/*
 * Shows one user's profile, built from the UserEntity passed in the launching intent rather than
 * from a server load, and switches its controls by whether that user's uid is in the friend cache.
 * initViews finds the views and sets up the friend or non-friend variant. It then calls
 * onDataLoaded directly with the intent's entity and starts an async photo-preview query.
 * bindListeners wires the buttons to handlers that open chat, video chat, add-friend, photos,
 * profile voices and the remark editor. The remark editor returns through onActivityResult, which
 * rebinds the remark fields from the friend cache, and the "more" popup offers deletion behind a
 * confirm dialog.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.PhotoFiles;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.avatar.AvatarCache;
import app.chat.util.ActivityIntents;
import app.chat.util.CommonUtils;
import friend.FriendInviteHelper;
import popup.BasePopupMenu;
import resutil.ResHelper;
import chat.roster.FriendDeleteTask;
import strutil.TextHelper;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

/**
 * 用户详情界面
 */
public class FriendInfoActivity extends DataLoadableActivity {
    /**
     * Log tag for the warning written when onDataLoaded receives something other than a
     * UserEntity.
     */
    private static String TAG = "FriendInfoActivity";

    //设置备注等子界面激活的请求码
    public final int defaultRequestCode = 1;

    //标题栏上的“更多”按钮
    private Button moreButton;

    //好友菜单
    private FriendMenuPopup morePopup;
    private ViewGroup photosLayout;
    private ViewGroup profileVoicesLayout;
    private TextView photosCountView;
    private TextView profileVoicesCountView;
    private TextView nickNameView;
    private TextView originalNickNameView;
    private TextView uidView;
    private TextView registerTimeView;
    private TextView statusView;
    private TextView latestLoginTimeView;
    private TextView guestFlagView;
    private TextView whatsUpView;
    private TextView userDescView;

    private ImageView avatarView;
    private Button addFriendButton;
    private Button tempChatButton;

    private ViewGroup remarkLayout;
    private ViewGroup mobileNumLayout;
    private ViewGroup moreDescLayout;

    private View mobileNumSeparator;
    private View moreDescSeparator;

    private Button setRemarkButton;
    private Button mobileNumButton;
    private Button moreDescButton;

    private TextView mobileNumText;
    private TextView moreDescText;

    //要显示的用户
    private UserEntity userEntity = null;

    @Override
    protected void loadArgs() {
        // Only element 0 of the parsed intent arguments is used; every other method reads this
        // field, so it must be set before initViews and bindListeners run.
        userEntity = (UserEntity) ActivityIntents.parseFriendEntityArgs(getIntent()).get(0);
    }

    @Override
    protected void bindListeners() {
        // 点击更多
        if (isFriend()) {
            // moreButton is only created in initViews for a friend, so this guard matches the same
            // isFriend test used there.
            moreButton.setOnClickListener(view -> onMoreClick(view));
        }

        // 视频聊天（已是好友）或添加好友
        addFriendButton.setOnClickListener(view -> onVideoChatClick(view));

        // 聊天或临时聊天
        tempChatButton.setOnClickListener(view -> onChatClick(view));

        // 查看用户大头像
        findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener(view -> onAvatarClick(view));

        // 照片面板点击
        photosLayout.setOnClickListener(view -> onPhotosClick(view));

        //资料语音面板点击
        profileVoicesLayout.setOnClickListener(view -> onProfileVoicesClick(view));

        // “设置备注”按钮点击（已是好友）
        if (isFriend()) {
            // One listener serves all three remark-panel buttons, so tapping the remark, mobile
            // number or description row always opens the same remark editor.
            View.OnClickListener listerner = view -> onSetRemarkClick(view);
            setRemarkButton.setOnClickListener(listerner);
            mobileNumButton.setOnClickListener(listerner);
            moreDescButton.setOnClickListener(listerner);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Set before setContentView so the base class can find the title bar that getTitleBarView
        // later adds the "more" button to.
        this.titleBarId = R.id.sns_friend_info_form_titleBar;

        setContentView(R.layout.sns_friend_info);

        nickNameView = (TextView) this.findViewById(R.id.sns_friend_info_form_nickNameView);
        originalNickNameView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
        uidView = (TextView) this.findViewById(R.id.sns_friend_info_form_uidView);
        registerTimeView = (TextView) this.findViewById(R.id.sns_friend_info_form_registerTimeView);
        latestLoginTimeView = (TextView) this.findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
        guestFlagView = (TextView) this.findViewById(R.id.sns_friend_info_form_guestFlagView);

        addFriendButton = (Button) this.findViewById(R.id.sns_friend_info_form_addFriendBtn);
        tempChatButton = (Button) this.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
        avatarView = (ImageView) this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
        statusView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_status);
        whatsUpView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_whatsupView);
        userDescView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_othercaptionView);
        photosLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_photos_LL);
        profileVoicesLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
        photosCountView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_photos_count);
        profileVoicesCountView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_pvoices_count);

        remarkLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_layout_remark);
        mobileNumLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
        moreDescLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_moreDescLayout);

        mobileNumSeparator = this.findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
        moreDescSeparator = this.findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);

        setRemarkButton = (Button) this.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
        mobileNumButton = (Button) this.findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
        moreDescButton = (Button) this.findViewById(R.id.sns_friend_list_form_item_moreDescBtn);

        mobileNumText = (TextView) this.findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
        moreDescText = (TextView) this.findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);

        //已是好友：“添加好友”按钮显示为“视频聊天”
        if (isFriend()) {
            // For a friend, the add button is reused as a video-chat button; onVideoChatClick
            // repeats the isFriend test to decide which action the button runs.
            addFriendButton.setText(getResString(R.string.sns_friend_info_form_info_friend_video_chat));
            addFriendButton.setTextColor(getResources().getColor(R.color.common_list_light_blue_for_text));
            WidgetUtils.setButtonIcon(this, R.drawable.sns_friend_info_form_video_ico, addFriendButton);
            tempChatButton.setText(getResString(R.string.sns_friend_info_form_info_friend_chat));
            guestFlagView.setVisibility(View.GONE);

            //显示“设置备注”面板
            remarkLayout.setVisibility(View.VISIBLE);

            // Only friends get the "more" button; its popup offers deletion, which makes no sense
            // for a non-friend.
            moreButton = getTitleBarView().addRightImageButton(R.drawable.common_title_btn_more);
        }
        //否则显示“添加好友”按钮
        else {
            addFriendButton.setText(getResString(R.string.sns_friend_info_form_info_add_friend));
            WidgetUtils.setButtonIcon(this, R.drawable.sns_friend_info_form_add_ico, addFriendButton);
            tempChatButton.setText(getResString(R.string.sns_friend_info_form_info_temporay_chat_ex));

            //隐藏“设置备注”面板
            remarkLayout.setVisibility(View.GONE);

            //在没添加好友前，显示“管理员”或“游客”标识
            guestFlagView.setText(CommonUtils.isIgnoredErrorCode(userEntity.getUser_uid()) ?
                    "管理员" :
                    getResString(R.string.sns_friend_info_form_info_guest_flag));
        }

        setTitle(R.string.sns_friend_info_form_title);

        // Auto-loading is turned off because doLoad returns null; the profile comes entirely from
        // the intent, pushed in by the next call.
        this.setAutoLoad(false);
        // Calling onDataLoaded here fills every field from the intent's entity and also starts the
        // photo and voice count query.
        this.onDataLoaded(userEntity);

        // The preview task runs separately from the count query in onDataLoaded; each updates its
        // own part of the photo panel when its result arrives.
        new PreviewPhotosAsyncTask(this).execute();
    }

    /**
     * Returns false and shows a warning toast when the action is blocked. Both current callers
     * pass (true, false), so only the self check applies to them.
     */
    private boolean canStartTempChat(boolean isIgnoreSelf, boolean isIgnoreHasFriend) {
        if (isIgnoreSelf) {
            // With no logged-in user this is null, equals returns false, and the action is
            // allowed.
            String currentUserUid = getLoginUser() != null ? getLoginUser().getUser_uid() : null;
            if (userEntity.getUser_uid().equals(currentUserUid)) {
                WidgetUtils.showToast(self(),
                        getResString(R.string.sns_friend_info_form_tempchat_self_tip),
                        WidgetUtils.ToastType.WARN);
                return false;
            }
        }
        if (isIgnoreHasFriend) {
            // Rejects the action when the user is already a friend, naming them by nickname in the
            // toast.
            if (isFriend()) {
                WidgetUtils.showToast(self(), ResHelper.formatString(this,
                        R.string.sns_friend_info_form_tempchat_hasadd_tip,
                        userEntity.getNickname()),
                        WidgetUtils.ToastType.WARN);
                return false;
            }
        }
        return true;
    }

    /**
     * 点击了界面更多菜单按钮
     *
     * @param view
     */
    private void onMoreClick(View view) {
        //显示弹出式菜单
        showMoreMenu();
    }

    private void onVideoChatClick(View view) {
        // Blocks video chat or add-friend on the user's own profile.
        if (!canStartTempChat(true, false)) return;

        if (isFriend()) {
            FriendChattingActivity.startVideoChat(FriendInfoActivity.this,
                    userEntity.getUser_uid(), userEntity.getNickname());
        } else {
            // The add-friend dialog is given a friend limit taken from the local user's own
            // entity.
            UserEntity ue = getCacheManager().getLocalUserInfo();

            // Without a cached local user the limit falls back to "1"; the string is then
            // converted by TextHelper.toInt.
            final String max_v_str = ue == null ? "1" : ue.getMaxFriend();
            int max_v = TextHelper.toInt(max_v_str);

            FriendInviteHelper.showAddFriend(FriendInfoActivity.this,
                    userEntity.getUser_uid(), userEntity.getNickname(), max_v);
        }
    }

    private void onChatClick(View view) {
        //是否可以开始临时聊天
        if (!canStartTempChat(true, false)) return;

        //如果是好友，就去跟好友的聊天会话界面
        if (isFriend()) {
            // A friend opens the normal friend chat, keyed only by uid.
            startActivity(ActivityIntents.createFriendChattingIntent(self(),
                    userEntity.getUser_uid()));
        }
        //否则做为“临时聊天”跳转打开聊天会话界面
        else {
            // A non-friend opens a temporary chat, which also needs the nickname because there is
            // no cached friend entry to read it from.
            startActivity(ActivityIntents.
                    createTempChattingIntent(self(), userEntity.getUser_uid(), userEntity.getNickname()));
        }
    }

    private void onAvatarClick(View view) {
        // The system-account check comes first, so such accounts get this toast even if they have
        // an avatar file name.
        if (CommonUtils.isIgnoredErrorCode(userEntity.getUser_uid())) {
            WidgetUtils.showToast(self(), "系统账号，没有头像可看哦！", WidgetUtils.ToastType.WARN);
            return;
        } else if (!TextHelper.isEmpty(userEntity.getUserAvatarFileName())) {
            // The full avatar is only shown when an avatar file name is set; an empty name falls
            // through to the "image not exists" toast.
            AvatarCache.showAvatar(self(), userEntity.getUser_uid(), null);
        } else {
            WidgetUtils.showToast(self(), getResString(R.string.user_info_avatar_image_not_exists),
                    WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * Opens the photo viewer for this user; the false argument is passed unchanged to
     * ActivityIntents.
     */
    private void onPhotosClick(View view) {
        if (this.userEntity != null) {
            startActivity(ActivityIntents.createPhotosViewIntent(
                    self(), userEntity.getUser_uid(), false));
        }
    }

    /**
     * Same pattern as onPhotosClick, opening the profile voice viewer.
     */
    private void onProfileVoicesClick(View view) {
        if (this.userEntity != null) {
            startActivity(ActivityIntents.createPVoiceViewIntent(
                    self(), userEntity.getUser_uid(), false));
        }
    }

    private void onSetRemarkClick(View view) {
        // Uses defaultRequestCode so onActivityResult can tell this editor's result apart and
        // refresh the remark fields.
        startActivityForResult(ActivityIntents.createFriendRemarkEditIntent(self(), userEntity.getUser_uid()), this.defaultRequestCode);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int w) {
        // Deletion runs as a background task on the single displayed user.
        new FriendDeleteTask(self()).execute(new UserEntity[]{userEntity});
    }

    //点开“更多”功能的点击事件处理
    private void onMenuItemClick(View v) {
        // The popup is dismissed before the id check, so cancel, which shares this handler, just
        // closes the menu.
        morePopup.dismiss();
        int i = v.getId();
        if (i == R.id.sns_friend_info_popmenu_dialog_btn_delete) {
            // Asks for confirmation first, naming the user by remark or nickname; only the Yes
            // button reaches onDeleteConfirmed.
            new AlertDialogs.AlertDialogBuilder(self()).setTitle(R.string.roster_list_delete_title)
                    .setMessage(MessageFormat.format(getResString(R.string.roster_list_delete_confirm_message), userEntity.getNickNameWithRemark()))
                    .setPositiveButton(R.string.general_yes, (dialog, w) -> onDeleteConfirmed(dialog, w))
                    .setNegativeButton(R.string.general_no, null)
                    .show();
        }
    }

    //判断是否是好友
    private boolean isFriend() {
        // Evaluated fresh on each call from the friend cache, so the answer follows cache changes
        // made by add or delete.
        FriendCache fc = getCacheManager().getFriendCache();
        // False when the entity or the friend cache is missing, so a null entity is treated as a
        // non-friend rather than failing here.
        return userEntity != null && fc != null && fc.isCached(userEntity.getUser_uid());
    }

    //界面加载设置备注名称
    private void bindFriendInfo(UserEntity userEntity) {
        //存在备注名称，就显示为备注名称，否则显示为真实昵称
        nickNameView.setText(userEntity.getNickNameWithRemark());
        // Uses the field, not the parameter, for the friend test; the parameter only supplies the
        // text shown.
        if (isFriend()) {
            //存在备注名称，显示“原始昵称”
            if (!TextHelper.isEmpty(userEntity.getFriendRemark())) {
                // "原始昵称" is only worth showing when a remark replaces the nickname in the main
                // title.
                originalNickNameView.setVisibility(View.VISIBLE);
            } else {
                originalNickNameView.setVisibility(View.GONE);
            }

            //显示电话和备注信息
            mobileNumText.setText(userEntity.getFriendMobileNum());
            moreDescText.setText(userEntity.getFriendMoreDesc());
            // The mobile row and its separator are shown or hidden together so no stray divider
            // remains; the second argument to isNullOrEmpty is passed unchanged to TextHelper.
            if (!TextHelper.isNullOrEmpty(userEntity.getFriendMobileNum(), true)) {
                mobileNumLayout.setVisibility(View.VISIBLE);
                mobileNumSeparator.setVisibility(View.VISIBLE);
            } else {
                mobileNumLayout.setVisibility(View.GONE);
                mobileNumSeparator.setVisibility(View.GONE);
            }

            // Same paired show/hide for the extra description row.
            if (!TextHelper.isNullOrEmpty(userEntity.getFriendMoreDesc(), true)) {
                moreDescLayout.setVisibility(View.VISIBLE);
                moreDescSeparator.setVisibility(View.VISIBLE);
            } else {
                moreDescLayout.setVisibility(View.GONE);
                moreDescSeparator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected DataFromServer doLoad(String... args) {
        // Never used for real data because auto-load is off and initViews pushes the entity
        // directly.
        return null;
    }

    @Override
    protected void onDataLoaded(Object dataToView) {
        // The instanceof test also rejects null, so the explicit null test is redundant but
        // harmless.
        if (dataToView != null && dataToView instanceof UserEntity) {
            UserEntity userInfo = (UserEntity) dataToView;

            nickNameView.setText(userInfo.getNickNameWithRemark());
            // This line is only visible when bindFriendInfo shows it, that is for a friend with a
            // remark.
            originalNickNameView.setText("昵称：" + userInfo.getNickname());
            uidView.setText(userInfo.getUser_uid());

            // Register time is hidden as "好友可见" unless the viewer is a friend or the current
            // user's uid passes isIgnoredErrorCode. Example: a non-friend viewed by an ordinary
            // user gives true here and shows the placeholder.
            boolean friendlyVisible = !isFriend() && !CommonUtils.isIgnoredErrorCode(CommonUtils.getCurrentUserUid());
            registerTimeView.setText(friendlyVisible ? "好友可见" : userInfo.getRegister_time());
            // Same visibility rule as register time, inverted in form; a visible but empty login
            // time shows "从未登陆", otherwise it is formatted as yyyy-MM-dd HH:mm.
            latestLoginTimeView.setText(isFriend() || CommonUtils.isIgnoredErrorCode(CommonUtils.getCurrentUserUid()) ?
                    (!TextHelper.isEmpty(userInfo.getLatest_login_time()) ?
                            this.formatTime(userInfo.getLatest_login_time()) :
                            "从未登陆"
                    ) : "好友可见");
            // An empty what's-up leaves whatever text the layout already holds; an empty
            // description gets a fixed placeholder instead.
            if (!TextHelper.isNullOrEmpty(userInfo.getWhatsUp(), true)) {
                whatsUpView.setText(userInfo.getWhatsUp());
            }
            if (!TextHelper.isNullOrEmpty(userInfo.getUserDesc(), true)) {
                userDescView.setText(userInfo.getUserDesc());
            } else {
                userDescView.setText("此人没有留下更多说明。");
            }

            // Gender picks the icon drawn at the right end of the status view.
            int statusImgID = userInfo.isMan() ?
                    R.drawable.sns_friend_list_form_item_male_img :
                    R.drawable.sns_friend_list_form_item_female_img;
            //设定图标大小
            Drawable status_drawable = getResources().getDrawable(statusImgID);
            // setCompoundDrawables does not size drawables itself, so bounds are set to the
            // drawable's minimum size or it would not be drawn at its natural size.
            status_drawable.setBounds(0, 0, status_drawable.getMinimumWidth(), status_drawable.getMinimumHeight());
            statusView.setCompoundDrawables(null, null, status_drawable, null);

            // The avatar comes from the field, not userInfo; with no avatar file name the view
            // keeps its layout default.
            if (!TextHelper.isEmpty(userEntity.getUserAvatarFileName()))
                AvatarLoader.loadImage(this, userEntity.getUser_uid(), userEntity.getUserAvatarFileName(),
                        avatarView, 35, R.drawable.default_avatar_yuan_70_3x, true, true);

            //处理界面备注显示
            bindFriendInfo(userInfo);
        } else {
            // A non-UserEntity argument is reported in the log and as a toast, then the null check
            // below decides whether to go on.
            Log.w(TAG, "dateToView=" + dataToView);
            WidgetUtils.showToast(this, "dateToView=" + dataToView, WidgetUtils.ToastType.WARN);
        }
        // A missing entity stops here with an error dialog, before the count query, which needs
        // the uid.
        if (userEntity == null) {
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle("提示")
                    .setMessage("APP出现了未知异常，请退出后再重新启动应用！")
                    .setPositiveButton(getResString(R.string.general_ok), null)
                    .show();
            return;
        }

        // Queries photo and voice counts and applies them through the two overridden callbacks.
        new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, userEntity.getUser_uid()) {
            @Override
            protected void setPVoiceCount(int count) {
                // A positive count shows the panel and its count badge; zero only hides the badge
                // and leaves the panel's visibility as set by the layout.
                if (count > 0) {
                    profileVoicesLayout.setVisibility(View.VISIBLE);

                    profileVoicesCountView.setVisibility(View.VISIBLE);
                    profileVoicesCountView.setText(String.valueOf(count));
                } else {
                    profileVoicesCountView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void setPhotoCount(int count) {
                // Same rule as the voice count, applied to the photo panel.
                if (count > 0) {
                    photosLayout.setVisibility(View.VISIBLE);
                    photosCountView.setVisibility(View.VISIBLE);
                    photosCountView.setText(String.valueOf(count));
                } else {
                    photosCountView.setVisibility(View.GONE);
                }
            }
        }.startQuery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Cancelled or failed results return early, so super.onActivityResult is only reached on
        // RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == this.defaultRequestCode && userEntity != null) {
            // Reads the friend back from the friend cache rather than from the returned intent; if
            // the uid is not cached, the screen is left unchanged.
            UserEntity tmpUserEntity = getCacheManager().getFriendCache().getCachedFriend(userEntity.getUser_uid());
            if (tmpUserEntity != null) {
                bindFriendInfo(tmpUserEntity);
            }
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * 显示菜单
     */
    public void showMoreMenu() {
        // A new popup is built on each tap and kept in morePopup so onMenuItemClick can dismiss
        // it.
        View.OnClickListener itemsOnClick = v -> onMenuItemClick(v);
        // Menu item clicks go to onMenuItemClick, which tells the buttons apart by view id.
        this.morePopup = new FriendMenuPopup(this, itemsOnClick);
        // 显示窗口
        morePopup.showAtLocation((View) this.findViewById(R.id.sns_friend_info_MainLL),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * Two-button popup, delete and cancel, inflated from its own layout by the base popup class.
     */
    private class FriendMenuPopup extends BasePopupMenu {
        private Button deleteButton;

        private Button cancelButton;

        public FriendMenuPopup(Activity context, View.OnClickListener itemsOnClick) {
            super(context, itemsOnClick, R.layout.sns_friend_info_popmenu_dialog, R.id.sns_friend_info_popmenu_dialog_pop_layout);
        }

        /**
         * Both buttons get click listeners, so a tap on either reaches onMenuItemClick, which
         * dismisses the popup and only acts on delete.
         */
        @Override
        protected void bindMenuView(View v) {
            deleteButton = (Button) v.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
            cancelButton = (Button) v.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);
            cancelButton.setOnClickListener(getItemsOnClick());
            deleteButton.setOnClickListener(itemsOnClick);
        }
    }

    /**
     * 查询并预览用户的照片（界面上有4个预览位）
     *
     */
    public class PreviewPhotosAsyncTask extends AsyncTask {
        /**
         * Context used to build the thumbnail URLs and load the images.
         */
        private Context context;

        public PreviewPhotosAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {
            // Runs on a background thread and queries the viewed user's resources of type 0; the
            // raw result is handed to onPostExecute.
            return HttpRestHelper.queryUserResourcesByType(userEntity.getUser_uid(), 0);
        }

        protected void showPreviewPhotos(DataFromServer ret) {
            // A null or unsuccessful result leaves the preview row as the layout defines it.
            if (ret != null && ret.isSuccess()) {
                try {
                    Gson gson = new Gson();

                    // The return value is a JSON array of the user's photo rows; element 1 of each
                    // row is the photo's file name, loaded with the "th_" prefix as its thumbnail.
                    Vector<Vector> resourceVector = gson.fromJson((String) ret.getReturnValue(),
                            new TypeToken<Vector<Vector>>() {
                            }.getType());
                    // An empty array shows nothing; a null parse result or a malformed row raises
                    // an exception that the catch below logs, ending the preview.
                    if (resourceVector.size() > 0) {
                        ViewGroup photosPreviewLayout = findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
                        // Four fixed preview slots; the loop fills them in result order.
                        ImageView[] imageViews = new ImageView[4];
                        imageViews[0] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview1View);
                        imageViews[1] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview2View);
                        imageViews[2] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview3View);
                        imageViews[3] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview4View);

                        // The preview row is only made visible once at least one photo row exists.
                        photosPreviewLayout.setVisibility(View.VISIBLE);

                        int index = 0;
                        // Stops at whichever ends first: rows or slots. Example: 6 rows fill all 4
                        // slots; 2 rows fill slots 0 and 1 and leave slots 2 and 3 as they were.
                        for (Iterator<Vector> iterator = resourceVector.iterator(); iterator.hasNext() && index < imageViews.length; ) {
                            Vector element = iterator.next();
                            String thumbnailFileName = (String) element.get(1);

                            // 加载缩略图到预览位
                            ImageView currentImageView = imageViews[index];
                            currentImageView.setVisibility(View.VISIBLE);
                            AvatarLoader.loadImageWithError(context,
                                    PhotoFiles.getPhotoDeleteUrl(context, "th_" + thumbnailFileName),
                                    null, currentImageView, 10, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1,
                                    false, false);
                            index++;
                        }
                    }
                } catch (Exception e) {
                    // Any parse or cast failure is only logged, so the rest of the screen keeps
                    // working.
                    Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so showPreviewPhotos can touch the views directly.
            this.showPreviewPhotos((DataFromServer) result);
        }

    }

    /**
     * Converts a timestamp string to the default time zone in yyyy-MM-dd HH:mm form for the
     * last-login field.
     */
    private static String formatTime(String timeStampStr) {
        return TimeToolKit.convertTimstampToDefaultTimeZone(timeStampStr,
                "yyyy-MM-dd HH:mm");
    }
}
