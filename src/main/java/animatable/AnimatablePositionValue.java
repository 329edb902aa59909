/*
 * Keyframed point position that hands its PointF keyframes straight to the library's path-based
 * animatable value.
 */
package animatable;

import android.graphics.PointF;

import com.airbnb.lottie.model.animatable.AnimatablePathValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

/**
 * 图形位置的动画值（按关键帧变化的坐标点）。
 */
public class AnimatablePositionValue extends AnimatablePathValue {

    public AnimatablePositionValue(List<Keyframe<PointF>> keyframes) {
        super(keyframes);
    }
}
