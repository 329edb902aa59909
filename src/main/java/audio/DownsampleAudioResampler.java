/*
 * Drops whole frames from interleaved 16-bit PCM so the kept count matches the target rate,
 * copying each kept frame to the output unchanged with no averaging. Kept and skipped frames are
 * interleaved by comparing how much of each budget is left.
 */
package audio;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/** See {@link AudioResampler}, should only be used for downsampling. */
public class DownsampleAudioResampler implements AudioResampler {
    private static float ratio(int numerator, int denominator) {
        return ((float) numerator) / denominator;
    }

    @Override
    public void resample(
            ShortBuffer input,
            int inputSampleRate,
            ShortBuffer output,
            int targetSampleRate,
            int channels) {
        if (inputSampleRate < targetSampleRate) {
            throw new IllegalArgumentException("Illegal use of DownsampleAudioResampler");
        }

        // Only mono or stereo works here, because the keep branch copies one or two samples per
        // frame.
        if (!(channels == 1 || channels == 2)) {
            throw new IllegalArgumentException(
                    "Illegal use of DownsampleAudioResampler. Channels:" + channels);
        }

        // Number input frames = numSamples / channelCount
        // Input Frames that will be in the output buffer
        int frames = input.remaining() / channels;
        // Rounded up, so 10 frames going from 44100 to 22050 Hz give 5 kept frames and 5 skipped
        // ones.
        int outFrames = (int) Math.ceil(frames * ((double) targetSampleRate / inputSampleRate));
        int skipFrames = frames - outFrames;

        int frameIndex = outFrames;
        int skipIndex = skipFrames;
        float frameRatio = ratio(frameIndex, outFrames);
        float skipFrameRatio = ratio(skipIndex, skipFrames);
        while (frameIndex > 0 || skipIndex > 0) {
            // The step acts on whichever budget has the larger share left, and ties go to keeping.
            // With 5 and 5 both ratios start at 1.0, so frames go keep, skip, keep, skip. When
            // skipFrames is 0 its ratio is 0/0, but the skipIndex test comes first, so every frame
            // is kept.
            if (skipIndex == 0 || frameRatio >= skipFrameRatio) {
                output.put(input.get());
                if (channels == 2) {
                    output.put(input.get());
                }
                --frameIndex;
                frameRatio = ratio(frameIndex, outFrames);
            } else {
                ((Buffer) input).position(input.position() + channels);
                --skipIndex;
                skipFrameRatio = ratio(skipIndex, skipFrames);
            }
        }
    }
}
