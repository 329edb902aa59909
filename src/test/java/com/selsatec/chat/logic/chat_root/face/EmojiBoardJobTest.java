package com.selsatec.chat.logic.chat_root.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat input's emoji board: the face button opens the board in the
 * friend chat layout, a tapped face reaches the operation listener with its text, the 28th cell
 * of a page is the delete key, and the last page is padded with blanks that do nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiBoardJobTest {
    private final List<String> picked = new ArrayList<>();
    private int deletes;

    /** The grid of one page, as the pager shows it. */
    private static GridView page(ViewPager pager, int index) {
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof GridView && Integer.valueOf(index).equals(child.getTag()))
                return (GridView) child;
        }
        throw new AssertionError("page " + index + " not shown");
    }

    @Test
    public void facePickedFromTheBoardReachesTheInput() {
        AppCompatActivity page = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        page.setContentView(R.layout.chatting_list_view_friend);
        FaceBoardView board = page.findViewById(R.id.i_faceboard);
        EditText input = page.findViewById(R.id.friend_chatting_list_view_msgEdit);
        List<String> shown = new ArrayList<>();
        board.setInputEt(input);
        board.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
            @Override
            public void onToolBoxHidden() {
                shown.add("hidden");
            }

            @Override
            public void onToolBoxShown() {
                shown.add("shown");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        board.setOnOperationListener(new FaceBoardView.OperationListener() {
            @Override
            public void onDeleteClicked() {
                deletes++;
            }

            @Override
            public void onFaceSelected(FaceEntity faceEntity) {
                picked.add(faceEntity.getDesc());
            }
        });

        board.createToolClickListener(1).onClick(page.findViewById(R.id.friend_chatting_list_view_openFaceBtn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(board.isToolBoxShowing());

        ViewPager pager = board.findViewById(R.id.frag_pager_face);
        int pages = pager.getAdapter().getCount();
        assertEquals(EmojiPageFragment.getFaceCount() / 27, pages);
        assertEquals(0, EmojiPageFragment.getFaceCount() % 27);

        GridView first = page(pager, 0);
        first.performItemClick(new View(page), 0, 0);
        first.performItemClick(new View(page), 27, 27);
        assertEquals(1, picked.size());
        assertTrue(picked.get(0).length() > 0);
        assertEquals(1, deletes);

        // A blank padding cell on the last page reports nothing.
        GridView last = page(pager, pages - 1);
        last.performItemClick(new View(page), 26, 26);
        assertEquals(1, picked.size());
        assertEquals(1, deletes);

        // Tapping the face button again closes the board.
        board.createToolClickListener(1).onClick(page.findViewById(R.id.friend_chatting_list_view_openFaceBtn));
        assertTrue(!board.isToolBoxShowing());
        assertEquals("hidden", shown.get(shown.size() - 1));
    }
}
