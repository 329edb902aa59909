/*
 * Screen that hosts AlarmsFragment in its content area, sets up its title bar without a back
 * button, and passes every touch event to the fragment before normal dispatch.
 */
package com.selsatec.chat.logic.alarm;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentTransaction;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import app.helpers.MessageTitleBar;

public class AlarmsActivity extends ActivityRoot {
    private MessageTitleBar presenter = null;
    private AlarmsFragment alarmsFragment = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The null check covers touch events that arrive before initViews has created the
        // fragment.
        if (this.alarmsFragment != null)
            this.alarmsFragment.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarId = R.id.main_alarms_list_titleBar;

        setContentView(R.layout.main_alarms_activity);
        setTitle(R.string.portal_activity_news);
        this.titleBarEnabled = true;
        getTitleBarController().setLeftBackButtonVisible(false);

        this.alarmsFragment = new AlarmsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentLayout, this.alarmsFragment);
        // commit schedules the replacement, so the fragment is attached later and not by the time
        // this line returns.
        transaction.commit();

        this.presenter = new MessageTitleBar(this);
        this.presenter.showMessageTitle();
    }
}
