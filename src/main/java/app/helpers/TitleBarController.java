package app.helpers;

import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;

/**
 * 标题栏控制抽象类
 *
 */
public abstract class TitleBarController {

    protected ActivityRoot root;

    protected Button leftGeneralButton = null;
    protected Button rightGeneralButton = null;
    protected Button leftBackButton = null;

    /**
     * root must be set first because getTitleBar reads it. The three buttons are fetched once here
     * and reused by the hide methods.
     */
    public TitleBarController(ActivityRoot activityRoot) {
        root = activityRoot;
        leftBackButton = getTitleBar().getLeftBackButton();
        leftGeneralButton = getTitleBar().getLeftGeneralButton();
        rightGeneralButton = getTitleBar().getRightGeneralButton();
    }

    protected CustomeTitleBar getTitleBar() {
        return root.getCustomeTitleBar();
    }

    /**
     * A null button is skipped. Clearing the text and both listeners and setting GONE leaves no
     * clickable or space-taking remnant.
     */
    protected void resetButton(final Button btn) {
        if (btn != null) {
            btn.setText("");
            btn.setOnClickListener(null);
            btn.setVisibility(View.GONE);
            btn.setOnTouchListener(null);
        }
    }

    /**
     * 标题栏重置
     */
    public void resetTitleBar() {
        // This also makes the bar visible again, undoing any earlier hideTitleBar.
        root.setTitle("");
        getTitleBar().setVisibility(View.VISIBLE);

        hideLeftBackButton();
        hideLeftGeneralButton();
        hideRightGeneralButton();
    }

    /**
     * 隐藏后退按钮
     */
    protected void hideLeftBackButton() {
        resetButton(leftBackButton);
    }

    /**
     * 隐藏左边general按钮
     */
    protected void hideLeftGeneralButton() {
        resetButton(leftGeneralButton);
    }

    /**
     * 隐藏右边按钮
     */
    protected void hideRightGeneralButton() {
        resetButton(rightGeneralButton);
    }

}
