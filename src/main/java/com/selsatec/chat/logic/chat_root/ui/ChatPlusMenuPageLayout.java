/*
 * Builds one page of the chat plus menu as a fixed grid of tappable tiles. createItem pairs a grid
 * item with the icon and dp size that PlusMenuIcons gives for one icon id. populate clears the
 * page and inflates one tile per item. It places each tile by absolute margins inside this
 * FrameLayout and sends its taps to the item's handler. Calling populate again replaces the
 * previous tiles.
 */
package com.selsatec.chat.logic.chat_root.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.util.List;

import app.menu.PlusMenuIcons;
import app.ui.GridPanelView;

public class ChatPlusMenuPageLayout extends FrameLayout {
    /**
     * Immutable bundle of what one tile needs; the constructor is package-private, so code outside
     * this package builds it through createItem.
     */
    public static final class PageItem {
        public final GridPanelView.GridItem item;
        public final Drawable icon;
        /** 图标尺寸（dp） */
        public final float iconSize;

        PageItem(GridPanelView.GridItem item, Drawable icon, float iconSize) {
            this.item = item;
            this.icon = icon;
            this.iconSize = iconSize;
        }
    }

    public ChatPlusMenuPageLayout(Context context) {
        super(context);
    }

    public ChatPlusMenuPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Icon and size are both looked up by the same iconId, so a tile's drawable and its size
     * always come from one entry.
     */
    public static PageItem createItem(Context context, GridPanelView.GridItem item, int iconId) {
        return new PageItem(
                item,
                PlusMenuIcons.getIcon(context, iconId),
                PlusMenuIcons.getIconSizeDp(iconId));
    }

    /** 按 columns 列把菜单项以网格方式摆放到本页 */
    public void populate(List pageItems, int columns) {
        // Clearing first makes repeated calls replace tiles rather than stack them, and leaves the
        // page blank for null or empty input or a non-positive column count.
        removeAllViews();
        if (pageItems == null || pageItems.isEmpty() || columns <= 0) {
            return;
        }
        Context context = getContext();
        // Uses the screen width rather than this view's measured width, so it works before layout
        // but spaces tiles as if the page spans the full display.
        int parentWidth = getResources().getDisplayMetrics().widthPixels;
        int itemWidth = WidgetUtils.dip2px(context, 60);
        int itemHeight = WidgetUtils.dip2px(context, 80);
        // Leftover width is split into columns + 1 equal gaps. For example, with a 1080px screen,
        // 180px tiles and 4 columns: (1080 - 720) / 5 = 72px per gap.
        int horizontalPadding = (parentWidth - (itemWidth * columns)) / (columns + 1);
        int verticalSpacing = WidgetUtils.dip2px(context, 12);
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < pageItems.size(); i++) {
            // The list is raw, so every element must be a PageItem or the cast throws.
            PageItem pageItem = (PageItem) pageItems.get(i);
            GridPanelView.GridItem item = pageItem.item;
            // Passing this as parent with attachToRoot false lets the XML root attributes resolve;
            // addView below then gives the tile its own params.
            View itemView = inflater.inflate(R.layout.chatting_plus_functions_gridview_item, this, false);
            TextView textView = itemView.findViewById(R.id.chatting_plus_functions_gridview_item_nameView);
            ImageView imageView = itemView.findViewById(R.id.chatting_plus_functions_gridview_item_imageView);
            textView.setText(item.getText());

            int iconSizePx = WidgetUtils.dip2px(context, pageItem.iconSize);
            Drawable iconDrawable = pageItem.icon;
            if (iconDrawable != null) {
                // The bounds match the tile's pixel size. A null icon skips this and clears the
                // image below.
                iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
            }
            imageView.setImageDrawable(iconDrawable);
            // The cast needs the image's parent in the item layout to give FrameLayout params;
            // when none exist, centred params are built.
            LayoutParams imageParams = (LayoutParams) imageView.getLayoutParams();
            if (imageParams == null) {
                imageParams = new LayoutParams(iconSizePx, iconSizePx, Gravity.CENTER);
            } else {
                imageParams.width = iconSizePx;
                imageParams.height = iconSizePx;
                imageParams.gravity = Gravity.CENTER;
            }
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Copying the parent's state lets the pressed or focused state of the clickable tile
            // show on the image and the inner tile.
            imageView.setDuplicateParentStateEnabled(true);

            itemView.setClickable(true);
            itemView.setFocusable(true);
            View tile = itemView.findViewById(R.id.chatting_plus_functions_gridview_item_tile);
            if (tile != null) {
                tile.setDuplicateParentStateEnabled(true);
            }

            // The handler is read when the tap happens, not when the page is built; a tap on an
            // item with no handler does nothing.
            itemView.setOnClickListener(v -> {
                GridPanelView.GridItemHandler itemHandler = item.getItem();
                if (itemHandler != null) {
                    itemHandler.onSelected(itemHandler.getData());
                }
            });
            // Row-major order: with 4 columns, index 5 lands in column 1, row 1.
            int column = i % columns;
            int row = i / columns;

            LayoutParams itemParams = new LayoutParams(itemWidth, itemHeight);
            // Continuing the example, column 2 gets 72 + 2 × (180 + 72) = 576px from the left; row
            // 1 with 240px tiles and 36px spacing gets 36 + 276 = 312px from the top.
            itemParams.leftMargin = horizontalPadding + (column * (itemWidth + horizontalPadding));
            itemParams.topMargin = verticalSpacing + (row * (itemHeight + verticalSpacing));
            addView(itemView, itemParams);
        }
    }
}
