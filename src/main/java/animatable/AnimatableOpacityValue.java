/*
 * Keyframed integer opacity value that passes its keyframes unchanged to the library's integer
 * animatable.
 */
package animatable;

import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

/**
 * 透明度的动画值（按关键帧变化的 0-100 整数）。
 */
public class AnimatableOpacityValue extends AnimatableIntegerValue {

    public AnimatableOpacityValue(List<Keyframe<Integer>> keyframes) {
        super(keyframes);
    }
}
