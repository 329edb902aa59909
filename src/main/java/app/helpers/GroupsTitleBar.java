package app.helpers;

import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

/**
 * 群列表界面的标题栏控制类
 *
 */
public abstract class GroupsTitleBar extends TitleBarController {
    private Button createGroupButton = null;
    private GroupsFragment groupsFragment = null;

    public GroupsTitleBar( ActivityRoot root, GroupsFragment fragment) {
        super(root);
        groupsFragment = fragment;
    }

    /**
     * getActivity() is read at click time, so the fragment should still be attached.
     */
    private void onCreateGroupClick(View view) {
        groupsFragment.onAddGroupClick(view);
    }

    /**
     * Resets first so the standard buttons are hidden before the create-group image button is
     * added on the right.
     */
    public void showCreateGroupButton() {
        resetTitleBar();
        createGroupButton = getTitleBar().addRightImageButton(R.drawable.groupchat_groups_list_creategroup_btn);
        createGroupButton.setOnClickListener(v -> onCreateGroupClick(v));
    }
}
