/*
 * Records microphone audio at 8 kHz mono 16-bit, cleans each 20 ms frame and encodes it into an
 * AMR-NB file. start builds the AudioRecord, an optional platform noise suppressor, the MediaCodec
 * encoder and the output stream, writes the AMR header, then launches a worker thread.
 * stopAndGetOutputPath clears the running flag, stops capture, joins that thread and releases
 * everything. On the worker, recordAndEnhance reads full frames, records their peak for
 * getPeakLevel, passes them to the native processor or, when it declines, to GainLimiter, and
 * feeds the encoder, whose output goes straight into the file. Errors on the worker are kept in
 * failure and rethrown by stop.
 */
package com.selsatec.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class EnhancedVoiceRecorder {
    private static final String TAG = "EnhancedVoiceRecorder";
    private final String outputPath;

    private AudioRecord recorder;
    private MediaCodec encoder;
    private BufferedOutputStream outputStream;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private Thread recordThread;
    /**
     * Shared between the caller's thread and the worker; the loop and readSamples poll it, so
     * clearing it ends capture.
     */
    private volatile boolean running = false;
    /**
     * Set only by the worker loop, then read and cleared by stopAndGetOutputPath after the join.
     */
    private volatile IOException failure;
    /**
     * Peak absolute sample of the latest full frame, before enhancement; it ranges from 0 to
     * 32768, because Math.abs on a short promoted to int turns -32768 into 32768.
     */
    private volatile int peakLevel = 0;

    EnhancedVoiceRecorder(String outputPath, OutputCallback callback) {
        this.outputPath = outputPath;
    }

    int getPeakLevel() {
        return peakLevel;
    }

    void start() throws IOException {
        if (running) {
            throw new IOException("Enhanced recorder is already running.");
        }
        try {
            int minBuffer = AudioRecord.getMinBufferSize(
                    8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer <= 0) {
                throw new IOException("AudioRecord min buffer is invalid: " + minBuffer);
            }
            // 320 bytes is one 20 ms frame of 16-bit samples at 8 kHz, so the buffer holds at
            // least 20 frames, which is 6400 bytes or 400 ms.
            int bufferSize = Math.max(minBuffer, 320 * 20);
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord init failed.");
            }

            // The platform suppressor is requested only when the native library did not load, so
            // it is not stacked on the native processing.
            enableNoiseSuppressor(recorder.getAudioSessionId(), !WebRtcApmVoiceProcessor.isNativeAvailable());

            encoder = createAmrEncoder();
            outputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
            // The AMR file header must come before the raw encoder frames, which drainEncoder
            // appends with no further container.
            outputStream.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            encoder.start();
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("AudioRecord did not enter recording state.");
            }
            // running is set only after recording is confirmed and before the thread starts,
            // because the loop exits at once if it reads false.
            running = true;
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EnhancedVoiceRecorder.runRecordLoop(EnhancedVoiceRecorder.this);
                }
            }, "SendVoiceEnhancedRecorder");
            recordThread.start();
        } catch (IOException error) {
            releaseResources();
            throw error;
        } catch (RuntimeException error) {
            releaseResources();
            throw new IOException("Enhanced recorder start failed.", error);
        }
    }

    String stopAndGetOutputPath() throws IOException {
        // Clearing the flag and stopping the AudioRecord lets a blocked read return, so the worker
        // leaves its loop and finishes the end-of-stream drain before join returns.
        running = false;
        stopAudioRecord();
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while stopping enhanced recorder.", error);
            } finally {
                recordThread = null;
            }
        }
        // failure is read after the join, so it holds whatever the worker stored; resources are
        // released before it is rethrown.
        IOException pendingFailure = failure;
        failure = null;
        releaseResources();
        if (pendingFailure != null) {
            throw pendingFailure;
        }
        return outputPath;
    }

    /**
     * Runs on the worker thread. Partial reads shorter than 160 samples are dropped rather than
     * encoded, so every queued buffer is exactly one 20 ms frame. After the loop an empty
     * end-of-stream buffer is queued, the encoder is drained until it reports end of stream, and
     * the file stream is flushed; the native processor is released on every path.
     */
    private void recordAndEnhance() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        WebRtcApmVoiceProcessor nativeApmProcessor = WebRtcApmVoiceProcessor.create();
        GainLimiter limiter = new GainLimiter();
        short[] buffer = new short[160];
        long samplePosition = 0L;
        try {
            while (running) {
                if (readSamples(buffer) < buffer.length) {
                    if (!running) {
                        break;
                    }
                    continue;
                }
                peakLevel = peakAmplitude(buffer);
                // false means the native processor is not ready or just failed, and the software
                // GainLimiter runs instead.
                if (!nativeApmProcessor.processVoice(buffer)) {
                    limiter.applyLimiter(buffer);
                }
                queueEncoderInput(buffer, samplePosition, false, info);
                // samplePosition counts samples: after three frames it is 480, which gives a 60000
                // microsecond timestamp.
                samplePosition += buffer.length;
                // A non-blocking drain after each frame frees output buffers so input buffers keep
                // coming free.
                drainEncoder(false, info);
            }
            queueEncoderInput(null, samplePosition, true, info);
            drainEncoder(true, info);
            if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException error) {
            failure = error;
        } catch (RuntimeException error) {
            failure = new IOException("Enhanced recorder loop failed.", error);
        } finally {
            nativeApmProcessor.release();
        }
    }

    /**
     * Sets AMR-NB at its 12.2 kbit/s mode; the 320-byte input limit matches one 160-sample frame.
     */
    private MediaCodec createAmrEncoder() throws IOException {
        MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 320);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return mediaCodec;
    }

    /**
     * Waits in 10 ms steps for a free input buffer and drains output meanwhile so the codec can
     * free one; it keeps looping until a buffer appears. Samples are written low byte first, as
     * 16-bit little-endian PCM, and the end-of-stream call queues zero bytes.
     */
    private void queueEncoderInput(short[] buffer, long samplePosition, boolean endOfStream, MediaCodec.BufferInfo info) throws IOException {
        while (true) {
            int inputIndex = encoder.dequeueInputBuffer(10000L);
            if (inputIndex < 0) {
                drainEncoder(false, info);
                continue;
            }
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
            if (inputBuffer == null) {
                throw new IOException("AMR encoder input buffer is null.");
            }
            // Called through Buffer so older runtimes without the covariant ByteBuffer overrides work.
            ((Buffer) inputBuffer).clear();
            int size = 0;
            if (!endOfStream && buffer != null) {
                for (short value : buffer) {
                    inputBuffer.put((byte) (value & 0xFF));
                    inputBuffer.put((byte) ((value >> 8) & 0xFF));
                }
                size = buffer.length * 2;
            }
            // Converts the sample count to microseconds: 160 samples give 160 × 1000000 / 8000 =
            // 20000.
            long presentationTimeUs = samplePosition * 1000000L / 8000L;
            int flags = endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            encoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, flags);
            return;
        }
    }

    /**
     * With endOfStream false it polls without waiting and returns false as soon as nothing is
     * ready. With it true it waits 10 ms per poll, returns true once the end-of-stream flag
     * appears, and throws after more than 50 empty polls, about half a second. Other negative
     * indexes, such as a format change, just loop again without counting.
     */
    private boolean drainEncoder(boolean endOfStream, MediaCodec.BufferInfo info) throws IOException {
        int timeoutWaitCount = 0;
        while (true) {
            int outputIndex = encoder.dequeueOutputBuffer(info, endOfStream ? 10000L : 0L);
            if (outputIndex >= 0) {
                // Codec-config and empty buffers are not written, so the file holds only encoded
                // frames after the header.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                    if (outputBuffer == null) {
                        throw new IOException("AMR encoder output buffer is null.");
                    }
                    // Position and limit are set from the buffer info so that only the valid bytes
                    // are copied.
                    byte[] chunk = new byte[info.size];
                    ((Buffer) outputBuffer).position(info.offset);
                    ((Buffer) outputBuffer).limit(info.offset + info.size);
                    outputBuffer.get(chunk);
                    outputStream.write(chunk);
                }
                boolean done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                encoder.releaseOutputBuffer(outputIndex, false);
                if (done) {
                    return true;
                }
            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return false;
                }
                timeoutWaitCount++;
                if (timeoutWaitCount > 50) {
                    throw new IOException("Timed out while draining AMR encoder.");
                }
            }
        }
    }

    /**
     * Keeps reading until the buffer is full, running clears, or a read returns zero or an error
     * code. It returns how many samples were filled, so a value below the length marks an
     * incomplete frame. The warning is logged only while still running.
     */
    private int readSamples(short[] buffer) {
        int offset = 0;
        while (running && offset < buffer.length) {
            int read = recorder.read(buffer, offset, buffer.length - offset);
            if (read > 0) {
                offset += read;
            } else {
                if (running) {
                    Log.w(TAG, "AudioRecord read returned: " + read);
                }
                break;
            }
        }
        return offset;
    }

    private int peakAmplitude(short[] buffer) {
        int peak = 0;
        for (short value : buffer) {
            int amplitude = Math.abs(value);
            if (amplitude > peak) {
                peak = amplitude;
            }
        }
        return peak;
    }

    private void enableNoiseSuppressor(int audioSessionId, boolean allowSoftwareNs) {
        if (allowSoftwareNs && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId);
            // NoiseSuppressor.create can return null, and then nothing is enabled.
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
    }

    /**
     * Called from start's error path and from stop. Each resource is null-checked and then nulled,
     * so a second call does nothing more than clear running. Errors from encoder.stop are ignored
     * because the encoder may never have been started.
     */
    private void releaseResources() {
        stopAudioRecord();
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (RuntimeException ignored) {
            }
            encoder.release();
            encoder = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
        running = false;
    }

    private void stopAudioRecord() {
        try {
            // The recorder is stopped only while it is actually recording, and runtime errors are
            // ignored so that release can still proceed.
            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static void runRecordLoop(EnhancedVoiceRecorder recorder) {
        recorder.recordAndEnhance();
    }

    interface OutputCallback {
    }

    // High-pass filter followed by an adaptive, smoothed gain stage.
    private static final class GainLimiter {
        /**
         * The filter's previous input and output carry across frames, so each frame continues the
         * filter without a jump.
         */
        private float previousSample = 0f;
        private float highPassState = 0f;
        /**
         * envelope starts at 360 and tracks the background level; gain holds the smoothed gain
         * between frames.
         */
        private float envelope = 360f;
        private float gain = 1.0f;

        /**
         * The first pass is a one-pole high-pass, y = x − previous x + 0.985 × previous y, which
         * removes DC and low rumble. Its output is stored saturated, while the energy sum uses the
         * unsaturated value. The frame RMS then updates the envelope and picks a target gain, and
         * gain moves 30% toward that target per frame before it is applied.
         */
        void applyLimiter(short[] buffer) {
            float peakSquare = 0f;
            for (int i = 0; i < buffer.length; i++) {
                float sample = buffer[i];
                float highPass = sample - previousSample + highPassState * 0.985f;
                previousSample = sample;
                highPassState = highPass;
                buffer[i] = toShortSaturated(highPass);
                peakSquare += highPass * highPass;
            }

            float rms = (float) Math.sqrt(peakSquare / Math.max(1, buffer.length));
            // Quiet frames, below 1.55 × envelope, pull the envelope with weight 0.02 but louder
            // ones only with 0.002, so speech barely lifts the noise estimate.
            if (rms < envelope * 1.55f) {
                envelope = envelope * 0.98f + rms * 0.02f;
            } else {
                envelope = envelope * 0.998f + rms * 0.002f;
            }

            // With the starting envelope of 360 the floor is max(180, 486) = 486 and the window is
            // 774. An RMS of 630 gives 0.55 + 144/288 × 0.45 = 0.775; 6200/630 ≈ 9.8 is clamped to
            // 3.20, for a target of 2.48. The smoothed gain then moves from 1.0 to 0.7 + 0.744 =
            // 1.444.
            float noiseFloor = Math.max(180f, envelope * 1.35f);
            // The +1 keeps the window above the floor, so the interpolation below never divides by
            // zero.
            float speechWindow = Math.max(noiseFloor + 1f, envelope * 2.15f);
            float targetGain;
            if (rms <= noiseFloor) {
                targetGain = 0.55f;
            } else if (rms >= speechWindow) {
                targetGain = 1.0f;
            } else {
                targetGain = 0.55f + ((rms - noiseFloor) / (speechWindow - noiseFloor)) * 0.45f;
            }

            if (rms > noiseFloor) {
                // Frames above the floor are boosted toward an RMS of about 6200, by a factor
                // between 1.05 and 3.20.
                float amplify = clamp(6200f / Math.max(1f, rms), 1.05f, 3.20f);
                targetGain *= amplify;
            }
            gain = gain * 0.70f + targetGain * 0.30f;

            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = toShortSaturated(buffer[i] * gain);
            }
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Saturates instead of wrapping around; the final cast truncates toward zero.
         */
        private static short toShortSaturated(float value) {
            if (value > Short.MAX_VALUE) {
                return Short.MAX_VALUE;
            }
            if (value < Short.MIN_VALUE) {
                return Short.MIN_VALUE;
            }
            return (short) value;
        }
    }
}
