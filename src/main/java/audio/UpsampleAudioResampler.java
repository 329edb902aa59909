package audio;

import java.nio.ShortBuffer;

/** See {@link AudioResampler}, should only be used for upsampling. */
public class UpsampleAudioResampler implements AudioResampler {
    // Reads the sample one frame back from the current output position.
    private static short sampleAt(ShortBuffer output, ShortBuffer input, int sampleOffset, int channels) {
        // Absolute read that leaves the position alone. At least one full frame must already be
        // written. For stereo, the first put moves the position by one, so the second read at
        // position - 2 lands on the right channel of the same earlier frame.
        return output.get(output.position() - channels);
    }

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
        if (inputSampleRate > targetSampleRate) {
            throw new IllegalArgumentException("Illegal use of UpsampleAudioResampler");
        }

        if (!(channels == 1 || channels == 2)) {
            throw new IllegalArgumentException(
                    "Illegal use of UpsampleAudioResampler. Channels:" + channels);
        }

        // Number input frames = numSamples / channels
        // Output Frames that will be in the output buffer
        int frames = input.remaining() / channels;
        // Example: 1000 frames from 44100 to 48000 Hz gives 1000 * 1.0884 = 1088.4, rounded up to
        // 1089 output frames with 89 added.
        int outFrames = (int) Math.ceil(frames * ((double) targetSampleRate / inputSampleRate));
        int addedFrames = outFrames - frames;

        int frameIndex = frames;
        int addedIndex = addedFrames;
        float frameRatio = ratio(frameIndex, frames);
        float addedFrameRatio = ratio(addedIndex, addedFrames);
        // Both ratios start at 1.0 and the comparison is >=, so an input frame is always written
        // first. That guarantees a previous frame exists before any duplicate is added.
        while (frameIndex > 0 || addedIndex > 0) {
            if (addedIndex == 0 || frameRatio >= addedFrameRatio) {
                output.put(input.get());
                if (channels == 2) {
                    output.put(input.get());
                }
                --frameIndex;
                frameRatio = ratio(frameIndex, frames);
            } else {
                // An added frame repeats the frame just written.
                output.put(sampleAt(output, input, 1, channels));
                if (channels == 2) {
                    // Write two times for the two channels back to back
                    output.put(sampleAt(output, input, 2, channels));
                }
                --addedIndex;
                addedFrameRatio = ratio(addedIndex, addedFrames);
            }
        }
    }
}
