package audio;

import java.nio.ShortBuffer;

/**
 * Converts a ShortBuffer of PCM16Bit raw audio from one sample rate - channel configuration to
 * another sample rate - channel configuration.
 */
public interface AudioResampler {

    /**
     * Shared instances. None of the three implementations has fields, so one instance can serve
     * every caller.
     */
    AudioResampler DOWNSAMPLE = new DownsampleAudioResampler();
    AudioResampler UPSAMPLE = new UpsampleAudioResampler();
    AudioResampler PASS_THROUGH = new PassThroughAudioResampler();
    /**
     * Converts a ShortBuffer of PCM16Bit raw audio at inputSampleRate Hz to targetSampleRate Hz,
     * reading from the input ShortBuffer and writing the processed data to the output ShortBuffer.
     *
     * @param input The Short Buffer (with position and limit set) with input data
     * @param inputSampleRate The current sample rate of the input
     * @param output Pre-allocated ShortBuffer for the output data
     * @param targetSampleRate The target sampleRate we want to convert the input to
     * @param channels The number of interleaved channels in input.
     */
    void resample(
            ShortBuffer input, int inputSampleRate, ShortBuffer output, int targetSampleRate, int channels);
}
