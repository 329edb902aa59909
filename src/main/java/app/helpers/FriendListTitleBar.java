package app.helpers;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.logic.contact.FriendListFragment;

public class FriendListTitleBar extends TitleBarController {


    public FriendListTitleBar(ActivityRoot root, FriendListFragment fragment) {
        super(root);
    }

    /**
     * Only resets: clears the title and hides the three standard buttons.
     */
    public void refreshTitleBar() {
        resetTitleBar();
    }

}
