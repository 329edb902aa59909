package app.helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.favorite.ChatFavoritesActivity;
import com.selsatec.chat.logic.main.MomentsFlutterActivity;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;

import java.util.ArrayList;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;

import app.widget.popup.AlarmMenuItem;
import app.widget.popup.AlarmPopupMenu;

/**
 * Title bar of the message page: a centred title, a contacts button and a "+" button that opens a
 * popup menu.
 */
public class MessageTitleBar extends TitleBarController {

    /**
     * These ids are final with literal values, so they are compile-time constants and can serve as
     * case labels in onMenuItemClick. Each must be distinct.
     */
    private final int addFriendId = 1;

    private final int createGroupId = 2;

    private final int scanId = 3;

    private final int meetingId = 4;

    private final int momentsId = 5;

    private final int favoriteId = 6;

    private final int extraId = 7;

    private AlarmPopupMenu alarmsMenu = null;

    private AlarmsViewModel alarmsViewModel = null;

    private FriendsReqViewModel friendsReqViewModel = null;

    public MessageTitleBar(ActivityRoot activity) {
        super(activity);
        alarmsViewModel = new ViewModelProvider(activity).get(AlarmsViewModel.class);
        friendsReqViewModel = new ViewModelProvider(activity).get(FriendsReqViewModel.class);
    }

    /**
     * The order items are added in is the position order that onMenuItemClick receives.
     */
    private void buildFloatMenu() {

        ArrayList<AlarmMenuItem> luncherList = new ArrayList<AlarmMenuItem>();
        luncherList.add(new AlarmMenuItem().setTitle(Translator.translate(root, "add_friend")).setIconResId(R.drawable.main_alarms_floatmenu_adduser).setId(addFriendId));
        luncherList.add(new AlarmMenuItem().setTitle(Translator.translate(root, "create_group")).setIconResId(R.drawable.main_alarms_floatmenu_addgroup).setId(createGroupId));
        luncherList.add(new AlarmMenuItem().setTitle(Translator.translate(root, "scan")).setIconResId(R.drawable.main_alarms_floatmenu_scan).setId(scanId));
        luncherList.add(new AlarmMenuItem().setTitle(Translator.translate(root, "meeting")).setIconResId(R.drawable.ic_alarm_menu_meeting).setId(meetingId));
        luncherList.add(new AlarmMenuItem().setTitle(Translator.translate(root, "message_moments")).setIconResId(R.drawable.ic_alarm_menu_moments).setId(momentsId));
        luncherList.add(new AlarmMenuItem().setTitle(Translator.translate(root, "favorite_title")).setIconResId(R.drawable.ic_alarm_menu_favorite).setId(favoriteId));

        alarmsMenu = new AlarmPopupMenu(root, 156);
        alarmsMenu.setItems(luncherList);
        // The lambda captures this same list, so a clicked position is looked up in the items the
        // menu shows.
        alarmsMenu.setOnItemClickListener((adapterView, i) -> onMenuItemClick(luncherList, adapterView, i));
    }

    private void addRightButtons() {
        ViewGroup rightBtnLayout = getTitleBar().getRightBtnLayout();

        // 生成大小常量
        int iIconSize = WidgetUtils.dip2px(root, 22.0f);
        // The button is a 36dp square with the 22dp icon centred, leaving (36 - 22) / 2 = 7dp
        // around the icon on each side.
        int iBtnSize = WidgetUtils.dip2px(root, 36.0f);

        int rightMargin = WidgetUtils.dip2px(root, 8.0f);

        // 添加 (通讯录)按钮
        FrameLayout contactsBtn = new FrameLayout(root);
        LinearLayout.LayoutParams contactsLp = new LinearLayout.LayoutParams(iBtnSize, iBtnSize);
        contactsLp.gravity = Gravity.CENTER_VERTICAL;
        contactsLp.rightMargin = rightMargin;
        contactsBtn.setLayoutParams(contactsLp);

        // 通讯录图标（ImageView + colorFilter）
        ImageView contactsIcon = new ImageView(root);
        contactsIcon.setImageResource(R.drawable.ic_contacts_outline);
        contactsIcon.setColorFilter(Color.parseColor("#1F2937"));
        FrameLayout.LayoutParams contactsIconLp = new FrameLayout.LayoutParams(iIconSize, iIconSize);
        contactsIconLp.gravity = Gravity.CENTER;
        contactsIcon.setLayoutParams(contactsIconLp);

        contactsBtn.addView(contactsIcon);
        contactsBtn.setOnClickListener(this::onContactsClick);

        rightBtnLayout.addView(contactsBtn);

        // The menu is built only on the first call and kept afterwards. It is re-anchored below to
        // each newly created add button.
        if (alarmsMenu == null) {
            buildFloatMenu();
        }

        FrameLayout addBtn = new FrameLayout(root);
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(iBtnSize, iBtnSize);
        addLp.gravity = Gravity.CENTER_VERTICAL;
        // The rightmost button gets a 4dp margin instead of the 8dp used after contacts.
        addLp.rightMargin = WidgetUtils.dip2px(root, 4.0f);
        addBtn.setLayoutParams(addLp);

        // R.drawable.ic_add_circle "+" 图标（用 ImageView + colorFilter）
        ImageView addIcon = new ImageView(root);
        addIcon.setImageResource(R.drawable.ic_add_circle);
        addIcon.setColorFilter(Color.parseColor("#1F2937"));
        FrameLayout.LayoutParams addIconLp = new FrameLayout.LayoutParams(iIconSize, iIconSize);
        addIconLp.gravity = Gravity.CENTER;
        addIcon.setLayoutParams(addIconLp);

        addBtn.addView(addIcon);
        addBtn.setOnClickListener(this::onAddClick);
        // The anchor must follow the new button because showMessageTitle removes the previous one.
        alarmsMenu.setAnchorView(addBtn);

        rightBtnLayout.addView(addBtn);
    }

    /**
     * position indexes luncherList directly. An id without a matching case does nothing.
     */
    private void onMenuItemClick(ArrayList<AlarmMenuItem> luncherList, View view, int position) {
        AlarmMenuItem alarmMenuItem = luncherList.get(position);
        if (alarmMenuItem == null) {
            return;
        }
        switch (alarmMenuItem.getId()) {
            case addFriendId:
                root.startActivity(ActivityIntents.createAddFriendIntent(root));
                break;
            case createGroupId:
                root.startActivity(ActivityIntents.createGroupMemberIntent(root, 0, null, true, null));
                break;
            case scanId:
                QRCodeScanActivity.startScan(root);
                break;
            case meetingId:
                MeetingFlutterActivity.start(root);
                break;
            case momentsId:
                MomentsFlutterActivity.launch(root);
                break;
            case favoriteId:
                ChatFavoritesActivity.start(root);
                break;
        }
    }

    private void onContactsClick(View view) {
        root.startActivity(ActivityIntents.createContactsIntent(root));
    }

    private void onAddClick(View view) {
        alarmsMenu.show();
    }

    private void applyTitleStyle() {
        int bgColor = Color.parseColor("#EDEDED");
        
        getTitleBar().setBackgroundColor(bgColor);
        getTitleBar().getMainLayout().setBackgroundColor(bgColor);
        getTitleBar().setElevation(0f); // 移除阴影

        // The shadow line may be absent from the layout. In that case there is nothing to hide.
        View shadowLine = root.findViewById(R.id.widget_title_bottomShadowLine_ll);
        if (shadowLine != null) {
            shadowLine.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call repeatedly. The old left and right views are removed before new ones are added,
     * so buttons never pile up.
     */
    public void showMessageTitle() {
        resetTitleBar();
        
        // 清除可能存在的旧按钮
        getTitleBar().getRightBtnLayout().removeAllViews();
        ViewGroup leftLayout = getTitleBar().getLeftBtnLayout();
        leftLayout.removeAllViews();
        leftLayout.setVisibility(View.GONE);

        TextView titleView = getTitleBar().getTitleView();
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("消息");
        titleView.setTextColor(Color.parseColor("#111111"));
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        
        // 确保标题容器可见
        getTitleBar().getTitleLayout().setVisibility(View.VISIBLE);

        addRightButtons();
        applyTitleStyle();
    }
}
