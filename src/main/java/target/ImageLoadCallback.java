package target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import transition.ViewTransition;

/**
 * Glide target for a bitmap that is not shown in an ImageView: the caller decides what to do
 * with the loaded bitmap and with the placeholder when the load is cleared.
 */
public abstract class ImageLoadCallback extends CustomTarget<Bitmap> {

    /**
     * There is no view to animate here, so no transition is handed on.
     */
    public abstract void onLoaded(Object resource, @Nullable ViewTransition transition);

    public abstract void onCleared(@Nullable Drawable placeholder);

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        onLoaded(resource, null);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        onCleared(placeholder);
    }
}
