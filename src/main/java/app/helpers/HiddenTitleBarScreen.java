package app.helpers;

import android.view.View;

import com.selsatec.android.widget.ActivityRoot;

public class HiddenTitleBarScreen extends TitleBarController {

    public HiddenTitleBarScreen(ActivityRoot activity) {
        super(activity);
    }

    /**
     * Hides the whole bar. resetTitleBar makes it visible again.
     */
    public void hideTitleBar() {
        getTitleBar().setVisibility(View.GONE);
    }

}
