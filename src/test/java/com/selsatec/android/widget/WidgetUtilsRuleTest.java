/*
 * Two tests cover helpers in WidgetUtils. One asks areYouSure three times and presses one button
 * on each dialog, recording the callbacks that fire into a shared list. The other checks
 * highlightKeyword's colour spans on a sample string, then the null results for a missing keyword,
 * an empty keyword and null text.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The confirm dialog the chat screens ask with (OK runs only the OK callback, Cancel only the
 * cancel one, a null cancel callback is allowed), and the search result keyword highlight.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUtilsRuleTest {
    /**
     * Callbacks in the order they ran; it is kept across the three dialogs in the test, so each
     * assertion includes the earlier entries.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * The OK callback records whether it received a DialogInterface, and the cancel callback is
     * left null when withCancelCallback is false; the newest alert is returned once it is
     * confirmed showing.
     */
    private AlertDialog askAndGetDialog(Activity activity, boolean withCancelCallback) {
        WidgetUtils.areYouSure(activity, "Open the profile?", "Prompt",
                obj -> calls.add("ok:" + (obj instanceof DialogInterface)),
                withCancelCallback ? obj -> calls.add("cancel") : null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void confirmDialogRunsOnlyTheCallbackOfTheButtonPressed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        askAndGetDialog(activity, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so any callback or dismissal the click posts has run before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok:true"), calls);

        askAndGetDialog(activity, true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok:true", "cancel"), calls);

        // TempChattingActivity passes null for the cancel callback.
        AlertDialog dialog = askAndGetDialog(activity, false);
        // With a null cancel callback, Cancel must still close the dialog and add nothing to
        // calls.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok:true", "cancel"), calls);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void keywordIsHighlightedCaseInsensitivelyEverywhereOrNullWhenAbsent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The colour is resolved from the same resource id passed to highlightKeyword, so the span
        // colour can be compared as an int.
        int red = activity.getResources().getColor(android.R.color.holo_red_dark);

        // Case-insensitive matching finds "Tom" at 0 to 3 and "TOM" inside "TOMMY" at 8 to 11,
        // giving two spans; the text itself is unchanged.
        CharSequence text = WidgetUtils.highlightKeyword(activity, "Tom and TOMMY", "tom", android.R.color.holo_red_dark);
        Spanned spanned = (Spanned) text;
        assertEquals("Tom and TOMMY", text.toString());
        ForegroundColorSpan[] spans = spanned.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, spanned.getSpanStart(spans[0]));
        assertEquals(3, spanned.getSpanEnd(spans[0]));
        assertEquals(8, spanned.getSpanStart(spans[1]));
        assertEquals(11, spanned.getSpanEnd(spans[1]));
        assertEquals(red, spans[0].getForegroundColor());

        // The view holders show the raw text when null comes back.
        assertNull(WidgetUtils.highlightKeyword(activity, "Tom and TOMMY", "jerry", android.R.color.holo_red_dark));
        // An empty keyword and null text both give null, just as a keyword that does not occur
        // does.
        assertNull(WidgetUtils.highlightKeyword(activity, "Tom", "", android.R.color.holo_red_dark));
        assertNull(WidgetUtils.highlightKeyword(activity, null, "tom", android.R.color.holo_red_dark));
    }
}
