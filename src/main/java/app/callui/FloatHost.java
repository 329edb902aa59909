/*
 * Contract for a floating call window that can be minimized, refreshed with caller state, and
 * dismissed.
 */
package app.callui;

import android.view.ViewGroup;

public interface FloatHost {

    boolean isShowing2();

    void updateCaller(boolean mVideoMode, String pUid, int mTime);

    void setMinimized(boolean b);

    void dismiss();

    ViewGroup getContainer();
}
