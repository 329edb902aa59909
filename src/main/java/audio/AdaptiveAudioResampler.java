package audio;

import java.nio.ShortBuffer;

/**
 * Detects whether to upsample or downsample based on a comparison of the input and output sample
 * rates, and delegates the resampling operation accordingly.
 */
public class AdaptiveAudioResampler implements AudioResampler {
    @Override
    public void resample(
            ShortBuffer input,
            int inputSampleRate,
            ShortBuffer output,
            int targetSampleRate,
            int channels) {
        // Each delegate rejects the opposite direction. Choosing by strict comparison sends equal
        // rates to pass-through.
        if (inputSampleRate < targetSampleRate) {
            AudioResampler.UPSAMPLE.resample(input, inputSampleRate, output, targetSampleRate, channels);
        } else if (inputSampleRate > targetSampleRate) {
            AudioResampler.DOWNSAMPLE.resample(input, inputSampleRate, output, targetSampleRate, channels);
        } else {
            AudioResampler.PASS_THROUGH.resample(input, inputSampleRate, output, targetSampleRate, channels);
        }
    }
}
