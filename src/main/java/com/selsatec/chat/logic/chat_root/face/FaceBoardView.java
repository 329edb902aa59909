/*
 * Composite view that inflates the face board layout, hosts an EmojiPageFragment in its toolbox
 * container, and switches between that toolbox and the soft keyboard. onFinishInflate registers
 * for keyboard events and adds or reuses the fragment, so setOnOperationListener works only after
 * inflation completes. The context must be a FragmentActivity, because it is cast for the fragment
 * manager and the keyboard helpers. Tool buttons get their listeners from createToolClickListener,
 * and any keyboard show hides the toolbox.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import app.chat.util.KeyboardHeightListener;

import common.AppInfoUtils;

public class FaceBoardView extends LinearLayout implements KeyboardHeightListener.KeyboardStateListener {
    private Context context;
    private LinearLayout toolBox;
    private EditText inputEditText;
    private EmojiPageFragment emojiFragment;
    /**
     * Index of the tool last opened, starting at 0; only index 1 triggers ToolBoxListener calls in
     * openToolBox and hideToolBox.
     */
    private int selectedIndex = 0;
    private ToolBoxListener toolBoxListener;

    public FaceBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FaceBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void registerKeyboardListener() {
        // Listens on the window's decor view so that keyboard show events reach onKeyboardShown.
        new KeyboardHeightListener(((Activity) getContext()).getWindow().getDecorView()).addListener(this);
    }

    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    private void initView(Context context) {
        this.context = context;
        addView(View.inflate(context, R.layout.chatting_face_mainboard_view, null));
    }

    private void initFragment() {
        toolBox = (LinearLayout) findViewById(R.id.toolbox_layout_face);
        Fragment existing = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.toolbox_layout_face);
        // Reuses a fragment already in the container, so a second one is not added on top of it.
        if (existing instanceof EmojiPageFragment) {
            emojiFragment = (EmojiPageFragment) existing;
            return;
        }
        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        emojiFragment = new EmojiPageFragment();
        transaction.add(R.id.toolbox_layout_face, emojiFragment);
        transaction.commit();
    }

    private void onToolClick(int index, View view) {
        // Tapping the open tool again closes the panel and brings the keyboard back; any other tap
        // hides the keyboard and opens the panel on the tapped tool.
        if (isToolBoxShowing() && index == selectedIndex) {
            hideToolBox();
            AppInfoUtils.showKeyboard((Activity) context, inputEditText);
        } else {
            AppInfoUtils.hideKeyboard((Activity) context, inputEditText);
            setSelectedIndex(index);
            openToolBox();
            inputEditText.requestFocus();
        }
    }

    private void showToolBox() {
        toolBox.setVisibility(View.VISIBLE);
        if (toolBoxListener != null) {
            toolBoxListener.onToolBoxShown();
        }
    }

    public void onKeyboardHidden() {
    }

    public void onKeyboardShown(int height) {
        hideToolBox();
    }

    public OnClickListener createToolClickListener(int index) {
        return v -> onToolClick(index, v);
    }

    public void hideToolBox() {
        if (isToolBoxShowing()) {
            toolBox.setVisibility(View.GONE);
            // toolBoxListener is called without a null check here and in openToolBox, so a
            // listener must be set before tool 1 is used.
            if (selectedIndex == 1) {
                toolBoxListener.onToolBoxHidden();
            }
        }
    }

    public boolean isToolBoxShowing() {
        return toolBox.getVisibility() == View.VISIBLE;
    }

    public void openToolBox() {
        AppInfoUtils.hideKeyboard((Activity) context, inputEditText);
        if (selectedIndex == 1) {
            toolBoxListener.onToolBoxShown();
        }
        // The panel becomes visible 50 ms after the keyboard hide request, so the keyboard has
        // started closing before the panel shows.
        toolBox.postDelayed(() -> showToolBox(), 50L);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        registerKeyboardListener();
        initFragment();
    }

    public void setInputEt(EditText editText) {
        this.inputEditText = editText;
    }

    public void setOnOperationListener(OperationListener listener) {
        // emojiFragment is assigned in onFinishInflate, so this must be called after inflation.
        emojiFragment.setOperationListener(listener);
    }

    public void setOnToolBoxListener(ToolBoxListener listener) {
        this.toolBoxListener = listener;
    }

    public interface OperationListener {
        void onDeleteClicked();

        void onFaceSelected(FaceEntity faceEntity);
    }

    public interface ToolBoxListener {
        void onToolBoxHidden();

        void onToolBoxShown();
    }
}
