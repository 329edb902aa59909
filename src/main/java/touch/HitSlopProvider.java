package touch;

import android.graphics.Rect;

/** Implemented by views that provide a hit slop rect for touch handling. */
public interface HitSlopProvider {
    /** Returns the hit slop rect for this view. */
    Rect getHitSlopRect();
}
