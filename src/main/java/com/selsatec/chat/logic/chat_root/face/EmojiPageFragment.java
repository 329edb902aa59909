/*
 * Builds a paged emoji keyboard. initData loads the face list from the app's face provider and
 * pads it to a multiple of 27. initViews then slices the list into one 7-column GridView per 27
 * entries, puts those grids in a ViewPager through FacePagerAdapter, and adds one RadioButton
 * indicator per page. Taps on a grid become onFaceSelected or onDeleteClicked calls on the
 * FaceBoardView.OperationListener set by setOperationListener. The face list is a static field, so
 * every instance and getFaceCount share whichever list was loaded last.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.AFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.List;

import adapter.FaceAdapter;

public class EmojiPageFragment extends AFragment {
    /**
     * One grid per page, indexed by page number; handed to FacePagerAdapter, which adds and
     * removes these same view objects.
     */
    private GridView[] gridPages;
    /**
     * One indicator per page, in the same order as gridPages; the page-change listener checks the
     * one at the selected position.
     */
    private RadioButton[] indicators;
    private Activity activity;
    private static List<FaceEntity> faceList;
    private ViewPager pager;
    private LinearLayout pointLayout;
    /**
     * May stay null; the click handler checks for null before every call on it.
     */
    private FaceBoardView.OperationListener operationListener;

    // Fills the list up with empty entries so that every page holds 27 faces
    private static void padFaceList() {
        // Example: 60 faces leave 60 % 27 = 6 on the last page, so paddingNeeded = 27 - (60 - 2 *
        // 27) = 21 and the list grows to 81, three full pages; an exact multiple, including an
        // empty list, is left unchanged.
        if (faceList.size() % 27 != 0) {
            int paddingNeeded = 27 - (faceList.size() - faceList.size() / 27 * 27);
            for (int i = 0; i < paddingNeeded; i++) {
                faceList.add(new FaceEntity("", "", null));
            }
        }
    }

    public static int getFaceCount() {
        return faceList.size();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Kept as the context for the grids and indicators built in initViews.
        this.activity = getActivity();
        return inflater.inflate(R.layout.chatting_face_emojipage_fragment, null);
    }

    @Override
    protected void initData() {
        super.initData();
        // initViews relies on this list being loaded and padded first; the padding adds entries to
        // the same list object the provider returned.
        faceList = MyApplication.getInstance().getAppHelper().getFaceProvider().getFaceList();
        padFaceList();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        pager = (ViewPager) rootView.findViewById(R.id.frag_pager_face);
        pointLayout = (LinearLayout) rootView.findViewById(R.id.frag_point);

        DisplayMetrics metrics = rootView.getContext().getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // Height fits four rows sized at a seventh of the screen width, capped at 120 px, plus the
        // indicator strip: a 1080 px wide screen gives min(120, 154) * 4 + 15 = 495 px, a 720 px
        // one gives 102 * 4 + 15 = 423 px.
        int panelHeight = Math.min(120, screenWidth / 7) * 4;
        int indicatorHeight = 15;
        panelHeight += indicatorHeight;
        System.out.println("表情页面尺寸(像素), 手机屏幕=" + screenHeight + "*" + screenWidth + ", 表情页面高度=" + panelHeight);
        LinearLayout.LayoutParams pagerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
        pager.setLayoutParams(pagerLayoutParams);
        // The top padding equals the 15 px added above, so the grids keep the four-row height
        // below it.
        pager.setPadding(0, indicatorHeight, 0, 0);

        int totalCount = faceList.size();
        // Rounds up; after padding the count is a multiple of 27, so 81 faces give exactly 3 pages
        // and an empty list gives none.
        int pageCount = totalCount / 27 + (totalCount % 27 == 0 ? 0 : 1);
        gridPages = new GridView[pageCount];
        indicators = new RadioButton[pageCount];

        for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
            int startIndex = pageIndex * 27;
            int endIndex = startIndex + 27;
            // Clamps the last slice, which only matters when the list was not padded to a multiple
            // of 27.
            if (endIndex > totalCount) {
                endIndex = totalCount;
            }
            // subList is a view on faceList rather than a copy; the click listener below reads
            // faces from it by in-page position.
            List<FaceEntity> displayFaces = faceList.subList(startIndex, endIndex);
            GridView gridView = new GridView(activity);
            final View fixedPosition = gridView;
            // The page index stored as the tag is read back in the click handler to turn an
            // in-page position into a whole-list index.
            fixedPosition.setTag(Integer.valueOf(pageIndex));

            FaceAdapter adapter = new FaceAdapter(gridView.getContext(), displayFaces, startIndex);
            // Seven columns match the divisor used for the panel height above.
            gridView.setNumColumns(7);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(2, 0, 2, 0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setGravity(Gravity.CENTER);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            gridView.setAdapter(adapter);
            
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int currentPage = (Integer) parent.getTag();
                    // Example: position 4 on page 1 maps to entry 1 * 27 + 4 = 31 of the whole
                    // list.
                    int globalPosition = currentPage * 27 + position;
                    int totalFaces = EmojiPageFragment.getFaceCount();
                    
                    // Position 27 or a position past the end of the list is treated as delete; any
                    // other tap selects the face at that position.
                    if (position != 27 && globalPosition < totalFaces) {
                        FaceEntity face = (FaceEntity) displayFaces.get(position);
                        // Entries with an empty description, which includes the padding entries
                        // built from empty strings and null, produce no callback.
                        if (!TextUtils.isEmpty(face.getDesc()) && EmojiPageFragment.getOperationListener(EmojiPageFragment.this) != null) {
                            EmojiPageFragment.getOperationListener(EmojiPageFragment.this).onFaceSelected(face);
                        }
                    } else if (EmojiPageFragment.getOperationListener(EmojiPageFragment.this) != null) {
                        EmojiPageFragment.getOperationListener(EmojiPageFragment.this).onDeleteClicked();
                    }
                }
            });
            
            gridPages[pageIndex] = gridView;
            
            RadioButton indicator = new RadioButton(activity);
            indicator.setBackgroundResource(R.drawable.selector_chat_face_pager_indicator);
            RadioGroup.LayoutParams indicatorParams = new RadioGroup.LayoutParams(WidgetUtils.dip2px(activity, 5.0F), WidgetUtils.dip2px(activity, 5.0F));
            // Every dot except the first gets a 6 dp left gap, so the spacing sits only between
            // dots.
            if (pageIndex != 0) {
                indicatorParams.leftMargin = WidgetUtils.dip2px(activity, 6.0F);
            }
            pointLayout.addView(indicator, indicatorParams);
            // The pager opens on page 0, so its dot starts checked.
            if (pageIndex == 0) {
                indicator.setChecked(true);
            }
            indicators[pageIndex] = indicator;
        }

        FacePagerAdapter pagerAdapter = new FacePagerAdapter(gridPages);
        pager.setAdapter(pagerAdapter);
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }
            
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            public void onPageSelected(int position) {
                // Relies on there being one indicator per page, which the loop above ensures.
                EmojiPageFragment.getIndicators(EmojiPageFragment.this)[position].setChecked(true);
            }
        });
    }

    /**
     * Static accessors through which the anonymous listeners reach this instance's listener and
     * indicators.
     */
    static FaceBoardView.OperationListener getOperationListener(EmojiPageFragment instance) {
        return instance.operationListener;
    }

    static RadioButton[] getIndicators(EmojiPageFragment instance) {
        return instance.indicators;
    }

    public void setOperationListener(FaceBoardView.OperationListener listener) {
        this.operationListener = listener;
    }

    /**
     * Serves the prebuilt grids without creating or recycling views: instantiateItem attaches the
     * grid for a position and returns that grid as the page key, destroyItem detaches it, and
     * isViewFromObject compares by identity.
     */
    public static class FacePagerAdapter extends PagerAdapter {
        private final GridView[] gridViews;

        public FacePagerAdapter(GridView[] views) {
            this.gridViews = views;
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(gridViews[position]);
        }

        public int getCount() {
            return gridViews.length;
        }

        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(gridViews[position]);
            return gridViews[position];
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
