package app.helpers;

import android.view.View;

import com.selsatec.android.widget.ActivityRoot;

public class HiddenTitleBarPage extends TitleBarController {


    public HiddenTitleBarPage(ActivityRoot activityRoot) {
        super(activityRoot);
    }

    /**
     * 隐藏掉标题栏
     */
    public void hideTitleBar() {
        // Hides the whole bar. resetTitleBar makes it visible again.
        getTitleBar().setVisibility(View.GONE);
    }
}
