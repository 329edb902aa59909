/*
 * Copies the input's remaining samples into the output unchanged when the two rates match, moving
 * both buffers' positions forward. The channel count is never checked.
 */
package audio;

import java.nio.ShortBuffer;

/** Simple AudioResampler for when sampleRates match. */
public class PassThroughAudioResampler implements AudioResampler {
    @Override
    public void resample(
            ShortBuffer input,
            int inputSampleRate,
            ShortBuffer output,
            int targetSampleRate,
            int channels) {
        if (inputSampleRate != targetSampleRate) {
            throw new IllegalArgumentException("Illegal use of PassThroughAudioResampler");
        }

        output.put(input);
    }
}
