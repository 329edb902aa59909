/*
 * Binds the short-video player activity's hint, loading spinner and progress views once, at
 * construction, and then switches them between a loading style (spinner, bar and percentage text
 * shown) and a hint style (only an icon shown). Every public setter returns the same instance so
 * calls can be chained, and each call only changes the views it touches. The activity's layout
 * must already be set when this object is built, since the views are looked up only once.
 */
package com.selsatec.android.shortvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 短视频播放页的“加载/进度/提示”覆盖层管理。
 * <p>
 * 用途：集中管理 {@link ShortVideoPlayerActivity} 中提示/进度相关View的显示与文案设置。
 * </p>
 */
class VideoHintOverlay
{
    /**
     * Each view field is filled once by bindViews and never reassigned; a missing id leaves it
     * null, and the first setter that uses it then throws a NullPointerException.
     */
    private ViewGroup noVideoLayout = null;
    private ImageView hintIcon = null;
    private ProgressBar progressBar = null;
    private ProgressBar loadingSpinner = null;
    private TextView progressText = null;
    private TextView hintText = null;

    private ShortVideoPlayerActivity activity;

    public VideoHintOverlay(ShortVideoPlayerActivity activity)
    {
        this.activity = activity;
        bindViews();
    }

    private void bindViews()
    {
        // The lookups need the activity's content view to be set already, or findViewById returns
        // null for every id.
        noVideoLayout = (ViewGroup) activity.findViewById(R.id.common_short_video_player_ac_noVideoLL);
        hintIcon = (ImageView) activity.findViewById(R.id.common_short_video_player_ac_viewHintIco);
        progressBar = (ProgressBar) activity.findViewById(R.id.common_short_video_player_ac_progressBar);
        loadingSpinner = (ProgressBar) activity.findViewById(R.id.common_short_video_player_ac_loadingSpinner);
        progressText = (TextView) activity.findViewById(R.id.common_short_video_player_ac_progressText);
        hintText = (TextView) activity.findViewById(R.id.common_short_video_player_ac_viewHintText);
    }

    /** 显示加载中的提示样式。 */
    private void showLoading()
    {
        loadingSpinner.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        hintIcon.setVisibility(View.GONE);
        // Opening the no-video layer always resets the hint text to this fixed label, so any text
        // set earlier with setHintText is overwritten.
        hintText.setText("加载中");
    }

    /** 显示提示图标，隐藏进度与加载圈。 */
    public VideoHintOverlay showHint(int drawableId)
    {
        loadingSpinner.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);
        hintIcon.setImageResource(drawableId);
        return this;
    }

    /** 设置进度条与百分比文字。 */
    public VideoHintOverlay setProgress(int percentage)
    {
        progressBar.setProgress(percentage);
        // The value is shown as given with a percent sign, for example 42 becomes "42%"; no range
        // check is applied here.
        progressText.setText(percentage + "%");
        return this;
    }

    /** 设置提示文字。 */
    public VideoHintOverlay setHintText(String text)
    {
        hintText.setText(text);
        return this;
    }

    /** 设置是否显示“无视频”提示层。 */
    public VideoHintOverlay setNoVideoVisible(boolean visible)
    {
        if (visible)
        {
            noVideoLayout.setVisibility(View.VISIBLE);
            // Turning the layer on also switches to the loading style; turning it off leaves the
            // inner views as they were.
            showLoading();
        } else
        {
            noVideoLayout.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * 设置提示层与进度控件的整体显隐。
     */
    public VideoHintOverlay setLoadingVisibility(boolean showLayout, boolean showSpinners)
    {
        if (showLayout)
        {
            noVideoLayout.setVisibility(View.VISIBLE);
        } else
        {
            noVideoLayout.setVisibility(View.GONE);
        }

        if (showSpinners)
        {
            progressBar.setVisibility(View.VISIBLE);
            loadingSpinner.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        } else
        {
            // The bar and spinner use INVISIBLE so they keep their space in the layout, while the
            // text uses GONE and collapses.
            progressBar.setVisibility(View.INVISIBLE);
            loadingSpinner.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.GONE);
        }
        return this;
    }
}
