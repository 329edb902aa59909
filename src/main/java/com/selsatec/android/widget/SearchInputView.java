/*
 * Wraps an inflated search layout holding a text field and a cancel view, and reports each edit of
 * the field to one optional QueryTextListener. A TextWatcher on the field drives both the listener
 * callback and the cancel view's visibility. Text set by code, from clearText or setKeyword, goes
 * through the same path as typing.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selsatec.chat.R;

public class SearchInputView extends FrameLayout {

    private EditText editText;
    private View cancelView;

    public SearchInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    /**
     * Hides the cancel view for null or empty text and shows it otherwise; until the first edit
     * its visibility is whatever the layout declares.
     */
    private void updateClearVisibility(String query) {
        if (TextUtils.isEmpty(query)) {
            cancelView.setVisibility(GONE);
        }
        else {
            cancelView.setVisibility(VISIBLE);
        }
    }

    private void initViews() {
        // Children must be inflated into this frame before the findViewById lookups below, or
        // those lookups find nothing.
        inflate(getContext(), R.layout.search_input_view, this);

        cancelView = findViewById((R.id.search_input_view_cancel_search));
        cancelView.setOnClickListener(this::clearText);
        editText = findViewById(R.id.search_input_view_editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener hears the new query before the cancel view updates, and every
                // change is reported, including the empty text from clearText.
                notifyQueryChanged(s.toString());
                updateClearVisibility(s.toString());
            }
        });
    }

    private void clearText(View view) {
        editText.setText("");
    }

    private void notifyQueryChanged(String query) {
        if (queryTextListener != null) {
            queryTextListener.onQueryTextChanged(query);
        }
    }

    public EditText getEditView() {
        return editText;
    }

    /**
     * Setting the text fires the watcher, so the listener is notified of the keyword before
     * WidgetUtils.setCursorToEnd runs.
     */
    public void setKeyword(String keyword) {
        editText.setText(keyword);

        WidgetUtils.setCursorToEnd(editText, false);
    }

    /**
     * Holds a single listener; a later call replaces it, and null stops notifications.
     */
    public void setOnQueryTextListener(QueryTextListener queryTextListener) {
        this.queryTextListener = queryTextListener;
    }

    private QueryTextListener queryTextListener;

    public interface QueryTextListener {
        void onQueryTextChanged(String query);
    }

}
