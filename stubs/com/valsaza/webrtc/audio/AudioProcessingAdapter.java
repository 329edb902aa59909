// Stand-in for the (renamed) flutter_webrtc plugin's AudioProcessingAdapter: the plugin's WebRTC
// audio pipeline is native and not rebuilt; only the frame-processor interface the app implements.
package com.valsaza.webrtc.audio;

import java.nio.ByteBuffer;

public class AudioProcessingAdapter {

    public interface ExternalAudioFrameProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }
}
