package testsupport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

/** Finding what a page shows by its text and tapping it, as a user does. */
public final class Views {
    private Views() {
    }

    /** The shown TextView under v with exactly this text, or null. */
    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** The first view of this type under v (v itself included), or null. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = first(((ViewGroup) v).getChildAt(i), type);
                if (r != null) return r;
            }
        return null;
    }

    /**
     * Taps v as a finger does: it must be on the screen (see {@link #onScreen}) and draw something:
     * a word or an icon on a button (or an icon as its background), an image or a video, or a shown
     * view inside it that does (a blank bar or an empty box is no control).
     */
    public static void tap(View v) {
        String name = onScreen(v);
        assertTrue(name + " draws nothing", draws(v));
        assertTrue(name + " has no listener", v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a field that is on the screen, as a user does. */
    public static void type(EditText field, String text) {
        onScreen(field);
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless v is shown and lies at least partly on the screen, out from under the page's
     * action bar, with an area a finger can touch; returns its name.
     */
    private static String onScreen(View v) {
        String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
        // a change the page just made is laid out with the next frame, before a finger can reach it
        if (v.getRootView().isLayoutRequested()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(name + " is not shown", v.isShown());
        Rect area = new Rect();
        assertTrue(name + " has no tap area on the screen", v.getGlobalVisibleRect(area));
        View bar = v.getRootView().findViewById(androidx.appcompat.R.id.action_bar_container);
        Rect under = new Rect();
        if (bar != null && bar.getGlobalVisibleRect(under))
            assertFalse(name + " lies under the action bar", under.intersect(area));
        return name;
    }

    /** The row at this position as the list shows it, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not shown", row);
        return row;
    }

    /** The row at this adapter position as the list shows it, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not shown", row);
        return row.itemView;
    }

    private static boolean draws(View v) {
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) return false;
        if (v instanceof CompoundButton && ((CompoundButton) v).getButtonDrawable() != null) return true;
        if (v instanceof TextView) {
            for (Drawable d : ((TextView) v).getCompoundDrawables())
                if (d != null) return true;
            return ((TextView) v).getText().length() > 0 || v.getBackground() instanceof BitmapDrawable;
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null || v instanceof SurfaceView) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (draws(((ViewGroup) v).getChildAt(i))) return true;
        return v.getBackground() != null && !(v instanceof ViewGroup);
    }

    /** Taps the chat's "+" button, then the menu cell with this label. */
    public static void tapPlusItem(Activity chat, int plusButtonId, String label) {
        tap(chat.findViewById(plusButtonId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View v = findText(chat.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
    }
}
