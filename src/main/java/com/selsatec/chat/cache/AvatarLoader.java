/*
 * Loads avatar images into ImageViews through Glide, for users by identifier and for groups by
 * group id. Each public entry point gets a Glide RequestManager, from a Context or Fragment or
 * passed in, and builds the image URL. All of them end in applyImageOptions, which builds the
 * request options and starts the load. The group path also reads the group's image version from
 * GroupCache so that the version becomes the cache signature. Disk-cache and memory-cache options
 * are applied only while a session is logged in, as checked inside applyImageOptions.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.avatar.AvatarCache;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import crossfade.CrossFadeTransitions;

import session.SessionManager;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.MultiTransformation;

import transition.CrossFadeFactory;

/**
 * Holds only static helpers, and keeps no state between calls.
 */
public abstract class AvatarLoader {
    public static void loadImage(Context context, String avatarIdentifier, String imageTimestamp,
                                 ImageView target, int cornerRadiusDp, int placeholderResId,
                                 boolean enableDiskCache, boolean disableMemoryCache) {
        // Glide.with(context) ties the request to that context's lifecycle, so the load is paused
        // or cleared with it.
        com.bumptech.glide.RequestManager rm = com.bumptech.glide.Glide.with(context);
        loadImageWithManager(rm, avatarIdentifier, imageTimestamp, target,
                cornerRadiusDp, placeholderResId, enableDiskCache, disableMemoryCache);
    }

    public static void loadImageForFragment(Fragment fragment, String avatarIdentifier,
                                            String imageTimestamp, ImageView target,
                                            int cornerRadiusDp, int placeholderResId,
                                            boolean enableDiskCache, boolean disableMemoryCache) {
        // Binding to the fragment rather than its context lets Glide stop the request when the
        // fragment's view goes away.
        com.bumptech.glide.RequestManager rm = com.bumptech.glide.Glide.with(fragment);
        loadImageWithManager(rm, avatarIdentifier, imageTimestamp, target,
                cornerRadiusDp, placeholderResId, enableDiskCache, disableMemoryCache);
    }

    public static void loadImageWithManager(com.bumptech.glide.RequestManager rm, String avatarIdentifier,
                                            String imageTimestamp, ImageView target,
                                            int cornerRadiusDp, int placeholderResId,
                                            boolean enableDiskCache, boolean disableMemoryCache) {
        String imageUrl = AvatarCache.buildAvatarUrl(avatarIdentifier);
        // The -1 error id means no error drawable, because applyImageOptions only sets one for ids
        // greater than 0.
        applyImageOptions(rm, imageUrl, imageTimestamp, target,
                cornerRadiusDp, placeholderResId, -1, enableDiskCache, disableMemoryCache);
    }

    public static void loadGroupAvatar(com.bumptech.glide.RequestManager rm, String groupId, ImageView target,
                                       int cornerRadiusDp, boolean enableDiskCache,
                                       int placeholderResId) {
        // Disk caching for group avatars needs both the caller's flag and a logged-in session.
        boolean isLoggedIn = SessionManager.getInstance().isLoggedIn();

        GroupCache groupCache = MyApplication.getInstance().getAppHelper().getGroupCache();
        // Stays null when there is no group cache, the group is not cached, or its timestamp is
        // not positive; the load then has no signature and Glide keys it by URL alone.
        String imageTimestamp = null;
        if (groupCache != null) {
            imageTimestamp = groupCache.getGroupImageVersion(groupId);
        }

        String imageUrl = GroupsFragment.buildAvatarUrl(groupId);

        int defaultPlaceholder = R.drawable.groupchat_groups_icon_default;
        // -1 selects the default group icon for both placeholder and error, for example
        // placeholderResId -1 gives groupchat_groups_icon_default twice. Any other value passes
        // through unchanged, and applyImageOptions skips values of 0 or less.
        int finalPlaceholder = placeholderResId != -1 ? placeholderResId : defaultPlaceholder;
        int fallbackError = placeholderResId != -1 ? placeholderResId : defaultPlaceholder;

        applyImageOptions(rm, imageUrl, imageTimestamp, target,
                cornerRadiusDp, finalPlaceholder, fallbackError,
                enableDiskCache && isLoggedIn, false);
    }

    public static void loadImageWithError(Context context, String imageUrl,
                                          String imageTimestamp, ImageView target,
                                          int cornerRadiusDp, int placeholderResId,
                                          int errorResId, boolean enableDiskCache,
                                          boolean disableMemoryCache) {
        com.bumptech.glide.RequestManager rm = com.bumptech.glide.Glide.with(context);
        applyImageOptions(rm, imageUrl, imageTimestamp, target,
                cornerRadiusDp, placeholderResId, errorResId, enableDiskCache, disableMemoryCache);
    }

    public static void applyImageOptions(com.bumptech.glide.RequestManager rm, String imageUrl,
                                         String imageTimestamp, ImageView target,
                                         int cornerRadiusDp, int placeholderResId,
                                         int errorResId, boolean enableDiskCache,
                                         boolean disableMemoryCache) {
        // Each Glide option call returns the options object, so the variable is reassigned at
        // every step.
        com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions();

        // The timestamp acts as cache key so that a changed image is reloaded
        if (imageTimestamp != null) {
            options = options.signature(new ObjectKey(imageTimestamp));
        }

        boolean isLoggedIn = SessionManager.getInstance().isLoggedIn();

        // Without a login neither cache setting is changed, and Glide's defaults apply.
        if (enableDiskCache && isLoggedIn) {
            options = options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC);
        }

        if (disableMemoryCache && isLoggedIn) {
            options = options.skipMemoryCache(true);
        }

        if (cornerRadiusDp > 0) {
            int radiusPx = WidgetUtils.dip2px(MyApplication.getInstance(), cornerRadiusDp);
            // CenterCrop runs first, so the corners are rounded on the cropped image.
            // optionalTransform applies the pair only to resource types Glide can transform,
            // instead of failing on others.
            options = options.optionalTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(radiusPx)));
        }

        // Ids of 0 or less, such as the -1 sentinel, leave the view without a placeholder.
        if (placeholderResId > 0) {
            options = options.placeholder(placeholderResId);
        }

        if (errorResId > 0) {
            options = options.error(errorResId);
        }

        // into(target) starts the load and replaces any earlier Glide request on the same view.
        // The transition fades the loaded image in over the placeholder.
        rm.load(imageUrl)
                .transition(CrossFadeTransitions.withCrossFade(new CrossFadeFactory.Builder()
                        .setCrossFadeEnabled(true)
                        .build()))
                .apply(options)
                .into(target);
    }

}
