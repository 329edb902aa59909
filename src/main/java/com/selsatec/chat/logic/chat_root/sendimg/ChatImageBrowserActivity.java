/*
 * Shows a horizontally paged, full-screen viewer for a list of chat image file names passed in
 * intent extras, starting at a selected index that is clamped into range. Each page is a drag
 * layout whose downward-drag callbacks move and shrink the page's container and fade the root
 * background. On release the viewer either fades the root out and finishes, or animates the page
 * back into place. beginDismissDrag and endDismissDrag bracket a drag by turning pager swiping and
 * inner RecyclerView layout off and back on, while the flags isDismissDragging and
 * isDismissAnimating keep drags, releases and animations from overlapping. The toolbar icon offers
 * forward or save; forwarding goes through a target chooser started with request code 1012, and
 * its result sends the image message.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.selsatec.android.widget.TouchableImageView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;

import java.io.File;
import java.util.ArrayList;

import app.chat.paste.FileDownloader;

import common.AppInfoUtils;

import com.bumptech.glide.request.target.Target;

import app.ui2.StatusBarUtils;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;

public class ChatImageBrowserActivity extends AppCompatActivity {

    private TextView titleView;
    private ViewPager2 pager;
    private Button saveButton;
    private View rootView;
    private RecyclerView recyclerView;

    /**
     * Image file names from the intent. When the extra is absent this becomes an empty list, so
     * size-based checks never see null. Entries are cast to String when read.
     */
    private ArrayList fileNames;
    /**
     * Index of the page on screen. It is clamped in onCreate and updated by onPageSelected, and
     * the save, forward and counter code all read it.
     */
    private int currentIndex;
    /**
     * Passed to FileDownloader.getLocalFile when an image is not found in the download directory.
     */
    private boolean needDump;

    /**
     * True from the first onDrag of a gesture until endDismissDrag; onRelease ignores gestures
     * that never set it.
     */
    private boolean isDismissDragging = false;
    /**
     * Set when a dismiss or restore animation starts, and blocks further onDrag and onRelease
     * handling. Only finishRestore clears it, so after a dismiss it stays set until the activity
     * finishes.
     */
    private boolean isDismissAnimating = false;

    /**
     * The guard stops a second release from starting another fade. The drag is ended first so
     * pager input and layout come back, then the whole root fades to transparent in 120 ms and
     * finish runs as the end action. With no root view the activity finishes at once.
     */
    private void animateDismiss(View target) {
        if (isDismissAnimating) {
            return;
        }
        isDismissAnimating = true;
        Log.d("ChatImageBrowserTrace", "animateDismiss start, targetTransY=" + target.getTranslationY() + ", targetScaleY=" + target.getScaleY());
        endDismissDrag(target);
        if (rootView != null) {
            rootView.animate()
                    .alpha(0F)
                    .setDuration(120L)
                    .withEndAction(this::finish)
                    .start();
            return;
        }
        finish();
    }

    /**
     * Moves the dragged container back to zero offset and unit scale over 180 ms. The flag is set
     * with no guard, so drags are ignored until finishRestore clears it.
     */
    private void animateRestore(View target) {
        isDismissAnimating = true;
        Log.d("ChatImageBrowserTrace", "animateRestore start, targetTransY=" + target.getTranslationY() + ", targetScaleY=" + target.getScaleY());
        target.animate()
                .translationY(0F)
                .scaleX(1F)
                .scaleY(1F)
                .setDuration(180L)
                .withEndAction(() -> finishRestore(target))
                .start();
    }

    /**
     * Called on every onDrag but acts only on the first one of a gesture. Swiping is turned off so
     * the horizontal pager cannot change page under a vertical drag. Layout of the inner
     * RecyclerView is suppressed while the page moves, and the target gets a hardware layer for
     * per-frame translation and scale. Each step swallows any Throwable, so one failure does not
     * skip the others.
     */
    private void beginDismissDrag(View target) {
        if (!isDismissDragging) {
            isDismissDragging = true;
            Log.d("ChatImageBrowserTrace", "beginDismissDrag, currentItem=" + pager.getCurrentItem());
            try {
                pager.setUserInputEnabled(false);
            } catch (Throwable ignore) {
            }
            try {
                if (recyclerView != null) {
                    recyclerView.suppressLayout(true);
                }
            } catch (Throwable ignore) {
            }
            try {
                target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Undoes beginDismissDrag and clears the dragging flag. It has no guard, so calling it when no
     * drag began just re-enables input and layout, as animateDismiss relies on.
     */
    private void endDismissDrag(View target) {
        Log.d("ChatImageBrowserTrace", "endDismissDrag, targetTransY=" + target.getTranslationY() + ", targetScaleY=" + target.getScaleY());
        isDismissDragging = false;
        try {
            if (recyclerView != null) {
                recyclerView.suppressLayout(false);
            }
        } catch (Throwable ignore) {
        }
        try {
            pager.setUserInputEnabled(true);
        } catch (Throwable ignore) {
        }
        try {
            target.setLayerType(View.LAYER_TYPE_NONE, null);
        } catch (Throwable ignore) {
        }
    }

    /**
     * End action of the restore animation. It releases the drag state and resets the background to
     * progress 0, which is the full dim of alpha 180. isDismissAnimating is cleared only after
     * that, and from then on new drags are accepted.
     */
    private void finishRestore(View target) {
        endDismissDrag(target);
        setBackgroundAlpha(0F);
        isDismissAnimating = false;
        Log.d("ChatImageBrowserTrace", "animateRestore end, targetTransY=" + target.getTranslationY() + ", targetScaleY=" + target.getScaleY());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the window transition on entry; finish does the same on exit.
        overridePendingTransition(0, 0);
        setContentView(R.layout.chat_image_browser_activity);

        int toolbarId = R.id.toolbar;
        StatusBarUtils.fitToolbarStatusBar(ChatImageBrowserActivity.this, findViewById(toolbarId), 0.0F);
        findViewById(toolbarId).setBackgroundResource(R.color.common_transparent_10percent_black);

        titleView = findViewById(R.id.tvTitle);
        pager = findViewById(R.id.chat_image_browser_viewpager);
        // Clears any transform on the pager itself, since drags move each page's container and not
        // the pager.
        pager.setTranslationY(0F);
        pager.setScaleX(1F);
        pager.setScaleY(1F);
        saveButton = findViewById(R.id.chat_image_browser_saveToGaleryBtn);
        rootView = findViewById(R.id.chat_image_browser_root);
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child. It is taken
        // here to turn off item animations and overscroll, and it is used later to suppress layout
        // during a drag.
        recyclerView = (RecyclerView) pager.getChildAt(0);
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        fileNames = getIntent().getStringArrayListExtra("__chat_image_file_names__");
        currentIndex = getIntent().getIntExtra("__chat_image_selected_index__", 0);
        needDump = getIntent().getBooleanExtra("__chat_image_need_dump__", false);
        if (fileNames == null) {
            fileNames = new ArrayList();
        }
        // Clamps the index into range. For example, with 3 names an index of 5 becomes 2, and with
        // no names any index becomes 0.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex > fileNames.size() - 1) {
            currentIndex = Math.max(0, fileNames.size() - 1);
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Keeps one neighbour on each side bound, so adjacent images start loading before they are
        // swiped in.
        pager.setOffscreenPageLimit(1);
        // The jump has no smooth scroll. The page callback is registered only after this, so the
        // counter is set explicitly on the next line.
        pager.setCurrentItem(currentIndex, false);
        updateCounterText(currentIndex);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex in step with the visible page, because save and forward look
                // up the holder and the name at this index.
                currentIndex = position;
                updateCounterText(position);
                Log.d("ChatImageBrowserTrace", "onPageSelected position=" + position + ", vpTransY=" + pager.getTranslationY() + ", vpScaleY=" + pager.getScaleY() + ", dismissDragging=" + isDismissDragging + ", dismissAnimating=" + isDismissAnimating);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("ChatImageBrowserTrace", "onPageScrollStateChanged state=" + state + ", vpTransY=" + pager.getTranslationY() + ", vpScaleY=" + pager.getScaleY());
            }
        });


        saveButton.setOnClickListener(v -> onSaveClick(v));

        // The right toolbar icon is optional in the layout; when it is present, it opens the
        // forward/save dialog.
        ImageView ivRight = findViewById(R.id.ivRight);
        if (ivRight != null) {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setOnClickListener(v -> onForwardClick(v));
        }
    }

    private void onSaveClick(View v) {
        saveCurrentImage();
    }

    private void onForwardClick(View v) {
        showActionDialog();
    }

    /**
     * The item order matches the array built in showActionDialog: 0 forwards and 1 saves.
     */
    private void onActionDialogItemClick(DialogInterface dialog, int which) {
        if (which == 0) {
            forwardImage();
        } else if (which == 1) {
            saveCurrentImage();
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // 禁用系统默认的进入和退出动画
        overridePendingTransition(0, 0);
    }

    /**
     * Saves the image as displayed rather than the file. It finds the view holder bound at
     * currentIndex, takes its bitmap if the image view holds a BitmapDrawable, and hands it to
     * AppInfoUtils.saveToAlbum. An unbound page, or any other drawable (including none, while
     * loading or after a failure), gets the not-loaded warning. A null bitmap or a false result
     * from saveToAlbum gets the failure toast.
     */
    private void saveCurrentImage() {
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        RecyclerView rv = (RecyclerView) pager.getChildAt(0);
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder =
                rv.findViewHolderForAdapterPosition(currentIndex);
        if (!(holder instanceof ImagePagerAdapter.PageViewHolder)) {
            WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(this, "chat_image_not_loaded"), ToastType.WARN);
            return;
        }
        ImagePagerAdapter.PageViewHolder ph = (ImagePagerAdapter.PageViewHolder) holder;
        Drawable drawable = ph.imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(this, "chat_image_not_loaded"), ToastType.WARN);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || !AppInfoUtils.saveToAlbum(ChatImageBrowserActivity.this, bitmap)) {
            WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(ChatImageBrowserActivity.this, "chat_image_save_failed"), ToastType.WARN);
            return;
        }
        WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(this, "chat_image_saved"), ToastType.OK);
    }

    private void showActionDialog() {
        String[] items = {Translator.translate(this, "chat_forward_friend_group"), Translator.translate(this, "chat_save_to_album")};
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> onActionDialogItemClick(dialog, which))
                .setNegativeButton(Translator.translate(this, "common_cancel"), null)
                .show();
    }

    /**
     * Opens the target chooser with the current file name among its arguments. The answer arrives
     * in onActivityResult under request code 1012.
     */
    private void forwardImage() {
        String fileName = currentFileName();
        if (fileName == null) {

            WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(this, "chat_invalid_image"), ToastType.WARN);
            return;
        }
        Intent intent = ActivityIntents.createTargetChooseIntent(this, 6, null, null, null, null, fileName, null);
        startActivityForResult(intent, 1012);
    }

    /**
     * Returns null when the list is empty or the index is out of range, so forwardImage can warn
     * instead of throwing.
     */
    private String currentFileName() {
        if (fileNames == null || currentIndex < 0 || currentIndex > fileNames.size() - 1) {
            return null;
        }
        return (String) fileNames.get(currentIndex);
    }

    /**
     * Handles only successful results of the forward chooser. It needs both a selected
     * TargetEntity and a non-empty payload string from the result. The payload, not the local file
     * name, is what sendImageMessage sends to the chosen target. If anything is missing, the
     * invalid-target warning is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1012 || resultCode != RESULT_OK || data == null) {
            return;
        }
        TargetEntity t = (TargetEntity) data.getSerializableExtra("selected_user");
        String strPayload = (String) data.getSerializableExtra("extra_obj");
        if (t != null) {
            if (strPayload != null && strPayload.length() > 0) {
                PreviewAndSendActivity.sendImageMessage(this, true, t.getTargetId(), t.getTargetName(), t.getTargetChatType(), strPayload, null);
                WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(this, "chat_forward_done"), ToastType.OK);
                return;
            }
        }

        WidgetUtils.showToast(ChatImageBrowserActivity.this, Translator.translate(this, "chat_forward_invalid_target"), ToastType.WARN);
    }

    /**
     * Shows a one-based position; for example, position 0 of 4 names reads 1/4. With no names the
     * title is cleared.
     */
    private void updateCounterText(int position) {
        if (titleView == null) {
            return;
        }
        int total = fileNames != null ? fileNames.size() : 0;
        if (total <= 0) {
            titleView.setText("");
            return;
        }
        titleView.setText((position + 1) + "/" + total);
    }

    /**
     * The argument is drag progress rather than an alpha. It is clamped to 0..1 and inverted, and
     * the dim falls off quadratically as 180 × (1 − progress)². Progress 0 gives alpha 180, 0.5
     * gives 45, and 1 leaves the background fully transparent.
     */
    private void setBackgroundAlpha(float alpha) {
        if (rootView == null) {
            return;
        }
        float a = Math.max(0f, Math.min(1f, alpha));
        float ease = 1f - a;
        int maxAlpha = (int) (180f * ease * ease);
        int color = Color.argb(maxAlpha, 0x11, 0x11, 0x11);
        rootView.setBackgroundColor(color);
    }

    /**
     * Pages are backed directly by the activity's fileNames. Each bind resets the page's
     * transforms, wires drag callbacks into the activity's dismiss logic, and starts a Glide load.
     */
    private class ImagePagerAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.chat_image_browser_page_item, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever creates PageViewHolder, so this cast holds.
            PageViewHolder pageHolder = (PageViewHolder) holder;
            bindPage(pageHolder, position);
        }

        @Override
        public int getItemCount() {
            return fileNames != null ? fileNames.size() : 0;
        }

        /**
         * Out-of-range positions only hide the spinner and the retry view. Holders are recycled,
         * so every bind resets the image matrix and both transforms and replaces the listeners;
         * otherwise a previous page's drag offset or zoom would carry over.
         */
        public void bindPage(PageViewHolder holder, int position) {
            if (fileNames == null || position < 0 || position > fileNames.size() - 1) {
                holder.loadingView.setVisibility(View.GONE);
                holder.retryView.setVisibility(View.GONE);
                holder.retryView.setOnClickListener(null);
                return;
            }
            holder.imageView.resetMatrix();
            holder.imageView.setTranslationY(0F);
            holder.imageView.setScaleX(1F);
            holder.imageView.setScaleY(1F);
            holder.transformContainer.setTranslationY(0F);
            holder.transformContainer.setScaleX(1F);
            holder.transformContainer.setScaleY(1F);
            holder.imageView.setOnClickListener(v -> closeViewer(v));
            // Dismiss drags are allowed only while the image view's current scale is at most
            // 1.0001, so a scale barely above 1 from float rounding still counts.
            holder.dragLayout.setDragStateProvider(() -> holder.imageView.getCurrentScale() <= 1.0001F);
            holder.dragLayout.setOnDismissDragListener(new ChatImageDragDismissLayout.DismissDragListener() {
                @Override
                public void onDrag(float rawDragY) {
                    if (isDismissAnimating) {
                        return;
                    }
                    beginDismissDrag(holder.transformContainer);
                    // Upward movement is clamped to 0. Progress is the drag as a share of pager
                    // height, with the height floored at 1 to avoid dividing by zero. The scale
                    // drops by 20% times the square root of progress, so early movement shrinks
                    // the page fastest. For example, on a 2000-pixel pager a 500-pixel drag gives
                    // progress 0.25, scale 0.9 and background alpha 180 × 0.75² = 101.
                    float dragY = Math.max(0F, rawDragY);
                    float progress = Math.min(1F, dragY / Math.max(1F, pager.getHeight()));
                    float scale = 1F - 0.20F * (float) Math.sqrt(progress);
                    scale = Math.max(0.80F, scale);
                    holder.transformContainer.setTranslationY(dragY);
                    holder.transformContainer.setScaleX(scale);
                    holder.transformContainer.setScaleY(scale);
                    setBackgroundAlpha(progress);
                    Log.d("ChatImageBrowserTrace", "onDrag dy=" + dragY + ", percent=" + progress + ", targetScale=" + scale + ", currentItem=" + pager.getCurrentItem());
                }

                @Override
                public void onRelease(float finalDragY) {
                    // Ignored while an animation runs, or when no onDrag started a drag in this
                    // gesture.
                    if (isDismissAnimating || !isDismissDragging) {
                        return;
                    }
                    float safeDragY = Math.max(0F, finalDragY);
                    // Dismissing needs a drag of at least 22% of the pager height, for example 440
                    // pixels on a 2000-pixel pager; shorter releases spring back.
                    float threshold = Math.max(1F, pager.getHeight()) * 0.22F;
                    Log.d("ChatImageBrowserTrace", "onRelease dy=" + safeDragY + ", threshold=" + threshold + ", willDismiss=" + (safeDragY >= threshold));
                    if (safeDragY >= threshold) {
                        animateDismiss(holder.transformContainer);
                    } else {
                        animateRestore(holder.transformContainer);
                    }
                }
            });
            loadImage(holder, (String) fileNames.get(position));
        }

        /**
         * This is also the retry path. Clearing the view's Glide request and drawable first keeps
         * a recycled holder from showing, or later receiving, the previous page's image. The
         * source is the file in the download directory if it exists; otherwise it is whatever
         * FileDownloader.getLocalFile returns for the name and needDump.
         */
        private void loadImage(PageViewHolder holder, String fileName) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.retryView.setVisibility(View.GONE);
            holder.retryView.setOnClickListener(null);
            Glide.with(ChatImageBrowserActivity.this).clear(holder.imageView);
            holder.imageView.setImageDrawable(null);
            Object source = null;
            String downloadDirectory = FileDownloader.getDownloadDirectory();
            if (downloadDirectory != null) {
                // The name is appended straight onto the directory string, with no separator
                // added.
                File localFile = new File(downloadDirectory + fileName);
                if (localFile.exists()) {
                    source = localFile;
                }
            }
            if (source == null) {
                source = FileDownloader.getLocalFile(ChatImageBrowserActivity.this, fileName, needDump);
            }
            Glide.with(ChatImageBrowserActivity.this)
                    .load(source)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.loadingView.setVisibility(View.GONE);
                            holder.retryView.setVisibility(View.VISIBLE);
                            holder.retryView.setOnClickListener(v -> retryLoad(holder, fileName, v));
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.loadingView.setVisibility(View.GONE);
                            holder.retryView.setVisibility(View.GONE);
                            holder.retryView.setOnClickListener(null);
                            return false;
                        }

                        private void retryLoad(PageViewHolder holder, String fileName, View v) {
                            loadImage(holder, fileName);
                        }
                    })
                    .into(holder.imageView);
        }

        /**
         * A tap on the image closes the viewer.
         */
        private void closeViewer(View v) {
            finish();
        }

        /**
         * The page layout's root must be a ChatImageDragDismissLayout because it is cast directly.
         * The transform container inside it is the view that drags move and scale.
         */
        class PageViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

            final ChatImageDragDismissLayout dragLayout;
            final View transformContainer;
            final TouchableImageView imageView;
            final View loadingView;
            final TextView retryView;

            PageViewHolder(@NonNull View itemView) {
                super(itemView);
                dragLayout = (ChatImageDragDismissLayout) itemView;
                transformContainer = itemView.findViewById(R.id.chat_image_browser_transform_container);
                imageView = itemView.findViewById(R.id.chat_image_browser_image);
                loadingView = itemView.findViewById(R.id.chat_image_browser_loading);
                retryView = itemView.findViewById(R.id.chat_image_browser_retry);
            }
        }
    }
}
