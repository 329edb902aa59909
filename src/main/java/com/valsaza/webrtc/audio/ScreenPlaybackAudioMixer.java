/*
 * Mixes captured system playback audio into an audio-processing capture buffer. setMode sets the
 * gains. For system or both mode on Android 10 or newer, startPlaybackCapture builds a mono PCM16
 * playback-capture AudioRecord, and startCaptureLoop runs a worker thread that reads 10 ms frames
 * into a ring buffer guarded by playbackLock. process, called on the audio path, drains that ring
 * and writes a gain-weighted, clamped sum back into the float buffer in place. Each capture
 * session carries a generation number, so stop, restart and release can race without stopping a
 * record twice, and statuses from superseded sessions are dropped.
 */
package com.valsaza.webrtc.audio;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Captures system (playback) audio via MediaProjection and AudioPlaybackCapture and mixes it with
 * the microphone stream in {@link #process(int, int, ByteBuffer)} on the capture buffer.
 *
 * <p>Protected content yields silent system playback samples. The mixer detects a run of silent
 * frames and reports {@code silent}; mixing itself is not disabled.
 */
public class ScreenPlaybackAudioMixer
    implements AudioProcessingAdapter.ExternalAudioFrameProcessing {

  private static final String TAG = "ScreenPlaybackMixer";

  /**
   * When the ring is full, each new sample overwrites the oldest, so it never holds more than this
   * many.
   */
  private static final int RING_CAPACITY = 48000; // 1 s of mono PCM16 at 48 kHz

  /** Mixer modes. */
  public static final String MODE_MICROPHONE = "microphone";

  /**
   * Modes are compared with equals; configureForMode treats any other string as microphone.
   */
  public static final String MODE_SYSTEM = "system";
  public static final String MODE_BOTH = "both";

  /** Status callback from the mixer. */
  public interface StatusCallback {
    /**
     * mixingState is one of the STATE_ constants; setMode passes the requested mode rather than
     * the applied one when it rejects a request.
     */
    void onStatus(String mixingState, String mode, @Nullable String message);
  }

  public static final String STATE_CAPTURING = "capturing";
  public static final String STATE_ERROR = "error";
  public static final String STATE_UNSUPPORTED = "unsupported";

  /** Reported when captured system audio stays silent. */
  public static final String STATE_SILENT = "silent";

  /** Gain balance for both mode. */
  private static final float MIC_GAIN_BOTH = 1.0f;

  /**
   * In both mode a system sample of 10000 contributes 7000, added to the unscaled mic sample.
   */
  private static final float SYSTEM_GAIN_BOTH = 0.7f;

  /** Consecutive silent frames before reporting STATE_SILENT. */
  private static final int SILENCE_FRAME_THRESHOLD = 200;

  // Runtime-switchable mode state; defaults to microphone only.
  private volatile String mode = MODE_MICROPHONE;
  /**
   * Read by process and mixFrame on the audio thread without locking; volatile so writes from
   * configureForMode become visible there.
   */
  private volatile float micGain = MIC_GAIN_BOTH;
  private volatile float systemGain = 0f;
  private volatile int numChannels = 1;

  /**
   * Guards playbackRing, ringHead and ringCount, which the capture worker fills and process drains
   * from different threads.
   */
  private final Object playbackLock = new Object();
  private final short[] playbackRing = new short[RING_CAPACITY];
  /**
   * ringHead indexes the oldest stored sample and ringCount counts the stored samples, so the next
   * write lands at (ringHead + ringCount) % RING_CAPACITY.
   */
  private int ringHead = 0;
  private int ringCount = 0;

  /**
   * Guards captureSession, captureThread and terminatingSessions, and the install and start
   * decisions that check released.
   */
  private final Object captureLock = new Object();
  /**
   * Guards latestStatusGeneration, statusInFlight and statusOwner, and is the monitor that waiting
   * status emitters block on.
   */
  private final Object statusOrderLock = new Object();
  @Nullable private final StatusCallback statusCallback;
  /**
   * Called at fixed steps of session startup and failure teardown; NO_OP creates a plain Thread
   * and does nothing at the other steps.
   */
  private final SessionLifecycleHook lifecycleHook;
  /** Sample rate used for playback capture. */
  private volatile int sampleRateHz = 48000;

  /**
   * Incremented for each new session and each release call, so a later session or release always
   * has a greater generation.
   */
  private final AtomicLong generationCounter = new AtomicLong();

  @Nullable
  private CaptureSession captureSession;

  @Nullable
  private Thread captureThread;

  /**
   * Sessions detached from captureSession whose stop and release may still be running, keyed by
   * generation; release waits on each one.
   */
  private final Map<Long, CaptureSession> terminatingSessions = new HashMap<>();

  /**
   * Statuses from sessions with a lower generation than this are dropped.
   */
  private long latestStatusGeneration;

  /**
   * True while one thread is inside callback.onStatus; statusOwner lets that same thread re-enter
   * without waiting on itself.
   */
  private boolean statusInFlight;

  @Nullable
  private Thread statusOwner;

  /**
   * Counted down once by the first release call; any later release call blocks on it until that
   * cleanup finishes.
   */
  private final CountDownLatch releaseDone = new CountDownLatch(1);

  private volatile boolean capturing = false;
  /**
   * Once true, no new session is installed and failure statuses are no longer published.
   */
  private volatile boolean released = false; // terminal latch

  /**
   * Projection of the last started capture, reused by updateApmFormat to restart at a new rate;
   * release sets it to null.
   */
  @Nullable
  private MediaProjection activeProjection;

  public ScreenPlaybackAudioMixer(int sampleRateHz, @Nullable StatusCallback statusCallback) {
    this(sampleRateHz, statusCallback, SessionLifecycleHook.NO_OP);
  }

  ScreenPlaybackAudioMixer(
      int sampleRateHz,
      @Nullable StatusCallback statusCallback,
      SessionLifecycleHook lifecycleHook) {
    // A non-positive rate falls back to 48000, which gives 480-sample capture frames.
    this.sampleRateHz = sampleRateHz > 0 ? sampleRateHz : 48000;
    this.statusCallback = statusCallback;
    // A null hook becomes NO_OP, so later hook calls need no null checks.
    this.lifecycleHook = lifecycleHook == null ? SessionLifecycleHook.NO_OP : lifecycleHook;
  }

  /**
   * Result of setMode; message is null on success and describes the failure otherwise.
   */
  public static final class ModeApplyResult {
    public final boolean success;
    @Nullable public final String message;

    private ModeApplyResult(boolean success, @Nullable String message) {
      this.success = success;
      this.message = message;
    }

    public static ModeApplyResult success() {
      return new ModeApplyResult(true, null);
    }

    public static ModeApplyResult failure(String msg) {
      return new ModeApplyResult(false, msg);
    }
  }

  /**
   * Recording source for the capture loop; read returns a negative value on error, zero when
   * nothing was read, and otherwise a sample count.
   */
  interface PlaybackRecord {
    int read(short[] buffer, int offsetInShorts, int sizeInShorts);

    void stop();

    void release();
  }

  private static final class AudioRecordPlaybackRecord implements PlaybackRecord {
    private final AudioRecord record;

    AudioRecordPlaybackRecord(AudioRecord record) {
      this.record = record;
    }

    @Override
    public int read(short[] buffer, int offsetInShorts, int sizeInShorts) {
      return record.read(buffer, offsetInShorts, sizeInShorts);
    }

    @Override
    public void stop() {
      // stop is skipped for a record that is not recording.
      if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        record.stop();
      }
    }

    @Override
    public void release() {
      record.release();
    }
  }

  /**
   * Every method has a default, so an implementation overrides only the steps it needs.
   */
  interface SessionLifecycleHook {
    SessionLifecycleHook NO_OP = new SessionLifecycleHook() {};

    default Thread createCaptureThread(Runnable runnable, String name) {
      return new Thread(runnable, name);
    }

    default void afterSessionInstalled() {}

    default void beforeFailureCleanup() {}

    default void beforeUnexpectedStatus() {}

    default void afterUnexpectedStatus() {}
  }

  /**
   * Per-start state shared by the starting thread, the worker and any terminator. The atomics make
   * stop, release and termination run at most once, and the two latches let other threads wait
   * until startup and termination have finished.
   */
  private static final class CaptureSession {
    final PlaybackRecord record;
    final int frameSamples;
    final long generation;
    final AtomicBoolean stopRequested = new AtomicBoolean();
    final AtomicBoolean stopCalled = new AtomicBoolean();
    final AtomicBoolean releaseCalled = new AtomicBoolean();
    final AtomicBoolean startupReserved = new AtomicBoolean();
    final CountDownLatch startupDone = new CountDownLatch(1);
    final AtomicBoolean terminationClaimed = new AtomicBoolean();
    final CountDownLatch terminationDone = new CountDownLatch(1);
    /**
     * The owner fields let the thread that holds startup or termination skip its own latch, which
     * would never count down while that thread waits on it.
     */
    volatile Thread startupOwner;
    volatile Thread terminationOwner;
    volatile Thread thread;

    CaptureSession(PlaybackRecord record, int frameSamples, long generation) {
      this.record = record;
      this.frameSamples = frameSamples;
      this.generation = generation;
    }

    void reserveStartup() {
      // The owner is written before the flag, so a thread that reads the flag as true also sees
      // the owner.
      startupOwner = Thread.currentThread();
      startupReserved.set(true);
    }

    void awaitStartupIfNeeded() {
      // Returns at once when startup was never reserved, because finishStartup may then never be
      // called, or when the caller is the starting thread itself.
      if (!startupReserved.get() || startupOwner == Thread.currentThread()) {
        return;
      }
      try {
        startupDone.await();
      } catch (InterruptedException e) {
        // An interrupted wait restores the interrupt flag and returns without waiting further.
        Thread.currentThread().interrupt();
      }
    }

    void finishStartup() {
      startupDone.countDown();
    }

    void requestStop() {
      stopRequested.set(true);
      // stopRequested is set before stopping, so the worker sees it once read returns; the
      // compareAndSet lets only one of several racing callers stop the record.
      if (stopCalled.compareAndSet(false, true)) {
        record.stop();
      }
    }

    void releaseOnce() {
      if (releaseCalled.compareAndSet(false, true)) {
        record.release();
      }
    }

    boolean claimTermination() {
      // Only the first caller gets true and runs the teardown; later callers wait on
      // terminationDone instead.
      if (!terminationClaimed.compareAndSet(false, true)) {
        return false;
      }
      terminationOwner = Thread.currentThread();
      return true;
    }

    void awaitTerminationIfNeeded() {
      // The owning thread returns here rather than waiting on a latch that only it counts down.
      if (terminationOwner == Thread.currentThread()) {
        return;
      }
      try {
        terminationDone.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    void finishTermination() {
      terminationDone.countDown();
    }
  }

  private boolean requiresMixing() {
    // System and both modes both mix; only microphone mode skips it.
    return !MODE_MICROPHONE.equals(mode);
  }

  /** Generation-ordered status emission; statuses from superseded sessions are dropped. */
  private void emitSessionStatus(
      CaptureSession session, String state, String mode, @Nullable String message) {
    // Only one thread runs the callback at a time. Others wait, and a waiter whose session has
    // since been superseded returns without calling it. Example: a session of generation 3 is
    // dropped once release has marked generation 4.
    StatusCallback callback = statusCallback;
    if (callback == null) {
      return;
    }
    boolean emit;
    synchronized (statusOrderLock) {
      // The owning thread skips this wait, so a callback that triggers another status on the same
      // thread does not block on itself.
      while (statusInFlight && statusOwner != Thread.currentThread()) {
        if (session.generation < latestStatusGeneration) {
          return;
        }
        try {
          // wait releases statusOrderLock until the owner's finally calls notifyAll.
          statusOrderLock.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // An interrupted waiter drops its status.
          return;
        }
      }
      // Rechecked after waiting, since a newer generation may have been marked meanwhile; equal
      // generations still pass.
      if (session.generation < latestStatusGeneration) {
        return;
      }
      // emit is false only when the current owner re-enters, so the inner call's finally leaves
      // the outer call's ownership in place.
      emit = !statusInFlight;
      if (emit) {
        statusInFlight = true;
        statusOwner = Thread.currentThread();
      }
    }
    try {
      callback.onStatus(state, mode, message);
    } finally {
      if (emit) {
        synchronized (statusOrderLock) {
          statusInFlight = false;
          statusOwner = null;
          statusOrderLock.notifyAll();
        }
      }
    }
  }

  private void markLatestStatusGeneration(long generation) {
    synchronized (statusOrderLock) {
      // The mark only rises, so calls that arrive out of order never lower it.
      if (generation > latestStatusGeneration) {
        latestStatusGeneration = generation;
      }
    }
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  @SuppressLint("MissingPermission")
  @Nullable
  private synchronized String startPlaybackCapture(MediaProjection projection) {
    try {
      // Any exception from here on goes to the catch below, which tears down the current session
      // and reports an error.
      PlaybackCaptureSupport.ensureAvailable();
      // Only playback with media, game or unknown usage is matched for capture.
      AudioPlaybackCaptureConfiguration config =
          PlaybackCaptureBuilders.create(projection)
              .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
              .addMatchingUsage(AudioAttributes.USAGE_GAME)
              .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
              .build();

      AudioFormat format =
          new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(sampleRateHz > 0 ? sampleRateHz : 48000)
              .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
              .build();

      // 48000 Hz gives 480 samples per read; 44100 Hz gives 441.
      int frameSamples = (sampleRateHz > 0 ? sampleRateHz : 48000) / 100; // 10ms
      int minBuf =
          AudioRecord.getMinBufferSize(
              format.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // frameSamples * 8 bytes is four 10 ms PCM16 frames; at 480 samples that is 3840 bytes, used
      // when it exceeds the platform minimum.
      int bufferSize = Math.max(minBuf, frameSamples * 8);
      AudioRecord audioRecord =
          new AudioRecord.Builder()
              .setAudioFormat(format)
              .setBufferSizeInBytes(bufferSize)
              .setAudioPlaybackCaptureConfig(config)
              .build();

      // The record is released before returning, since no session will own it.
      if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        audioRecord.release();
        String msg = "AudioRecord failed to initialize";
        emitStatus(STATE_ERROR, mode, msg);
        return msg;
      }
      audioRecord.startRecording();
      if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        audioRecord.release();
        String msg = "AudioRecord failed to start recording";
        emitStatus(STATE_ERROR, mode, msg);
        return msg;
      }

      // The projection is stored before the loop starts, and clearPlayback drops samples left by
      // an earlier session before new ones arrive.
      activeProjection = projection;
      clearPlayback();
      startCaptureLoop(new AudioRecordPlaybackRecord(audioRecord), frameSamples);
      // capturing is false here when the session could not be installed or its thread failed to
      // start, since those paths do not set it or clear it.
      if (!capturing) {
        return "System audio capture thread failed to start";
      }
      return null;
    } catch (Exception e) {
      Log.e(TAG, "startPlaybackCapture failed", e);
      stopPlaybackCapture();
      String msg = "System audio capture error: " + e.getMessage();
      emitStatus(STATE_ERROR, mode, msg);
      return msg;
    }
  }

  private void stopPlaybackCapture() {
    CaptureSession session;
    // The session is detached under captureLock but stopped and joined outside it, so the worker's
    // finally, which takes captureLock, is not blocked while this thread joins it.
    synchronized (captureLock) {
      session = captureSession;
      if (session != null) {
        moveToTerminatingLocked(session);
      }
    }
    if (session == null) {
      return;
    }
    // A null status means the teardown sends no error status.
    terminateSession(session, null);
  }

  void startCaptureLoop(PlaybackRecord record, int frameSamples) {
    // The generation is taken and marked before the old session is stopped, so any status the old
    // session still sends is dropped from now on.
    long generation = generationCounter.incrementAndGet();
    markLatestStatusGeneration(generation);
    stopPlaybackCapture();
    CaptureSession session = new CaptureSession(record, frameSamples, generation);
    boolean installed;
    synchronized (captureLock) {
      // After release no session is installed; it is torn down below instead.
      if (released) {
        installed = false;
      } else {
        captureSession = session;
        capturing = true;
        installed = true;
      }
    }
    lifecycleHook.afterSessionInstalled();
    boolean startupWon;
    synchronized (captureLock) {
      // Rechecked after the hook because release or a stop may have run in between. Only a session
      // that is still current reserves startup, which makes terminators on other threads wait
      // until the thread start has been decided.
      startupWon = installed && !released && captureSession == session && !session.stopRequested.get();
      if (startupWon) {
        session.reserveStartup();
      }
    }
    if (!startupWon) {
      // A session that lost the race is stopped and released here without a status.
      terminateSession(session, null);
      return;
    }

    Thread thread;
    try {
      thread =
          lifecycleHook.createCaptureThread(
              new Runnable() {
                @Override
                public void run() {
                  runCaptureLoop(session);
                }
              },
              "ScreenPlaybackCapture");
      // session.thread is set before start so performStopAndRelease can find and join the worker.
      session.thread = thread;
      synchronized (captureLock) {
        if (!released && captureSession == session) {
          // captureThread is recorded only while this session is still current; the start check
          // below requires it to match.
          captureThread = thread;
        }
      }
    } catch (Throwable e) {
      // On creation failure the session is detached and startup is finished so waiting terminators
      // wake, then an error status is reported.
      synchronized (captureLock) {
        moveToTerminatingLocked(session);
      }
      session.finishStartup();
      terminateFailedSession(
          session, "Screen audio capture thread creation failed: " + e.getMessage());
      return;
    }

    boolean threadStarted = false;
    Throwable startFailure = null;
    try {
      // CAPTURING is sent before the worker starts, so a SILENT or ERROR status from the worker
      // cannot come before it.
      emitSessionStatus(session, STATE_CAPTURING, mode, null);
      synchronized (captureLock) {
        // The start is decided under captureLock, the same lock under which terminators detach the
        // session, so a stop either prevents the start or finds a thread that has already started.
        if (!released && captureSession == session && captureThread == thread && !session.stopRequested.get()) {
          try {
            thread.start();
            threadStarted = true;
          } catch (Throwable e) {
            startFailure = e;
            moveToTerminatingLocked(session);
          }
        }
      }
    } finally {
      // finishStartup runs in a finally so terminators blocked in awaitStartupIfNeeded wake even
      // if the status callback throws.
      session.finishStartup();
    }
    // A session that did not start and had no start failure was superseded or stopped in the
    // meantime, so it is torn down without a status.
    if (!threadStarted) {
      if (startFailure != null) {
        terminateFailedSession(
            session, "Screen audio capture thread failed to start: " + startFailure.getMessage());
      } else {
        terminateSession(session, null);
      }
    }
  }

  /**
   * Calls the callback directly, without the ordering and generation filter of emitSessionStatus.
   */
  private void emitStatus(String state, String mode, @Nullable String message) {
    if (statusCallback != null) {
      statusCallback.onStatus(state, mode, message);
    }
  }

  /**
   * Runs on the worker thread until stopRequested is set or a read fails, then tears the session
   * down if it is still current.
   */
  private void runCaptureLoop(CaptureSession session) {
    String failure = null;
    boolean stillOwner = false;
    try {
      short[] buffer = new short[session.frameSamples];
      int silentFrames = 0;
      boolean silentReported = false;
      while (!session.stopRequested.get()) {
        int read;
        try {
          read = session.record.read(buffer, 0, buffer.length);
        } catch (Exception e) {
          // A read that throws after a stop was requested is treated as the stop, not as a
          // failure.
          if (!session.stopRequested.get()) {
            failure = "AudioRecord.read failed: " + e.getMessage();
            Log.e(TAG, failure, e);
          }
          break;
        }
        // Checked again after read, because requestStop can end a blocked read; data from such a
        // read is discarded.
        if (session.stopRequested.get()) {
          break;
        }
        if (read < 0) {
          failure = "AudioRecord.read error code: " + read;
          Log.e(TAG, failure);
          break;
        }
        // A zero-length read is retried without queuing anything.
        if (read == 0) {
          continue;
        }

        // Silent frames are queued too, so process still receives zeros for them.
        submitPlayback(buffer, read);

        // Protected system audio yields silence; report it, do not disable mixing.
        if (isSilent(buffer, read)) {
          // With full 10 ms reads, 200 consecutive all-zero frames are about 2 s; the silent
          // status is sent once per silent run.
          silentFrames++;
          if (silentFrames >= SILENCE_FRAME_THRESHOLD && !silentReported) {
            silentReported = true;
            emitSessionStatus(
                session,
                STATE_SILENT,
                mode,
                "System audio is silent (content may block capture)");
          }
        } else {
          // Recovered from silence: report capturing again.
          if (silentReported) {
            emitSessionStatus(session, STATE_CAPTURING, mode, null);
          }
          silentFrames = 0;
          silentReported = false;
        }
      }
    } finally {
      synchronized (captureLock) {
        // Only the worker still recorded as current tears the session down; if a stop already
        // detached it, that stopper owns the teardown and the worker just exits.
        stillOwner = captureSession == session && captureThread == Thread.currentThread();
        if (stillOwner) {
          moveToTerminatingLocked(session);
        }
      }
      // A failure status is sent only when the loop ended on its own, not after a requested stop.
      if (failure != null && !session.stopRequested.get() && stillOwner) {
        terminateFailedSession(session, failure);
      } else {
        if (stillOwner) {
          terminateSession(session, null);
        }
      }
    }
  }

  private void moveToTerminatingLocked(CaptureSession session) {
    // The caller must hold captureLock. The current-session fields are cleared only for the
    // current session, so a stale session never clears a newer one, and clearPlayback takes
    // playbackLock inside captureLock, an order no code reverses.
    if (captureSession == session) {
      captureSession = null;
      captureThread = null;
      capturing = false;
      clearPlayback();
    }
    // Every detached session is recorded, so release can wait for it.
    terminatingSessions.put(session.generation, session);
  }

  private void terminateFailedSession(CaptureSession session, String message) {
    // A non-null message makes terminateSession run the failure hook and send an ERROR status.
    terminateSession(session, message);
  }

  private void terminateSession(CaptureSession session, @Nullable String status) {
    // One thread runs the teardown for each session; any other caller blocks until it completes.
    if (!session.claimTermination()) {
      session.awaitTerminationIfNeeded();
      return;
    }
    try {
      if (status != null) {
        lifecycleHook.beforeFailureCleanup();
      }
      performStopAndRelease(session);
      boolean publishStatus;
      synchronized (captureLock) {
        // After release, failure statuses are no longer published.
        publishStatus = status != null && !released;
      }
      if (publishStatus) {
        lifecycleHook.beforeUnexpectedStatus();
        try {
          emitSessionStatus(session, STATE_ERROR, mode, status);
        } finally {
          lifecycleHook.afterUnexpectedStatus();
        }
      }
    } finally {
      synchronized (captureLock) {
        // Removed only if the map still holds this exact session for its generation.
        if (terminatingSessions.get(session.generation) == session) {
          terminatingSessions.remove(session.generation);
        }
      }
      // Counted down in a finally so waiters wake even when the hooks or the callback throw.
      session.finishTermination();
    }
  }

  private void performStopAndRelease(CaptureSession session) {
    // Stop comes first to end a blocked read, then the start decision is awaited, then the worker
    // is joined for at most 500 ms before the record is released.
    try {
      session.requestStop();
    } catch (Exception e) {
      Log.e(TAG, "AudioRecord.stop failed", e);
    }
    session.awaitStartupIfNeeded();
    Thread thread = session.thread;
    // A NEW thread was never started, so there is nothing to join, and a worker tearing itself
    // down must not join itself, which would wait forever.
    if (thread != null && thread != Thread.currentThread() && thread.getState() != Thread.State.NEW) {
      try {
        thread.join(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    try {
      session.releaseOnce();
    } catch (Exception e) {
      Log.e(TAG, "AudioRecord.release failed", e);
    }
  }

  /** True when every PCM16 sample is zero. */
  private static boolean isSilent(short[] data, int len) {
    for (int i = 0; i < len; i++) {
      if (data[i] != 0) {
        return false;
      }
    }
    return true;
  }

  public void configureForMode(String mode) {
    // Mode and gains are set together; a null or unknown string selects microphone, and system
    // mode silences the mic with gain 0 and plays system audio at gain 1.
    if (MODE_SYSTEM.equals(mode)) {
      this.mode = MODE_SYSTEM;
      this.micGain = 0f;
      this.systemGain = 1f;
    } else if (MODE_BOTH.equals(mode)) {
      this.mode = MODE_BOTH;
      this.micGain = MIC_GAIN_BOTH;
      this.systemGain = SYSTEM_GAIN_BOTH;
    } else {
      this.mode = MODE_MICROPHONE;
      this.micGain = 1f;
      this.systemGain = 0f;
    }
  }

  public void submitPlayback(short[] data, int sampleCount) {
    // Null data or a non-positive count is ignored, and count never exceeds data.length.
    if (data == null || sampleCount <= 0) {
      return;
    }
    int count = Math.min(sampleCount, data.length);
    synchronized (playbackLock) {
      for (int i = 0; i < count; i++) {
        // With the ring full at 48000 samples, submitting 480 advances ringHead by 480 while
        // ringCount stays at 48000.
        if (ringCount == RING_CAPACITY) {
          // Drop oldest to make room.
          ringHead = (ringHead + 1) % RING_CAPACITY;
          ringCount--;
        }
        int idx = (ringHead + ringCount) % RING_CAPACITY;
        playbackRing[idx] = data[i];
        ringCount++;
      }
    }
  }

  /** Drain up to maxSamples playback samples (FIFO); samples not available are left as zero. */
  public short[] drainPlayback(int maxSamples) {
    // The result always has maxSamples entries; for 480 requested with 100 queued, the first 100
    // are queued samples and the other 380 are zero.
    short[] out = new short[maxSamples];
    synchronized (playbackLock) {
      int toCopy = Math.min(maxSamples, ringCount);
      for (int i = 0; i < toCopy; i++) {
        out[i] = playbackRing[ringHead];
        ringHead = (ringHead + 1) % RING_CAPACITY;
      }
      ringCount -= toCopy;
    }
    return out;
  }

  private void clearPlayback() {
    synchronized (playbackLock) {
      // Only the indices are reset; old array contents are never read because reads stop at
      // ringCount.
      ringHead = 0;
      ringCount = 0;
    }
  }

  /** Gain-weighted sum of mic and system frames, saturated to PCM16. */
  public short[] mixFrame(short[] micData, @Nullable short[] systemData) {
    // The output length follows micData, and a null or shorter systemData counts as silence. In
    // both mode, mic 30000 plus system 10000 gives 30000 + 7000 = 37000, clamped to 32767.
    short[] mixed = new short[micData.length];
    for (int i = 0; i < micData.length; i++) {
      short m = micData[i];
      short s = 0;
      if (systemData != null && i < systemData.length) {
        s = systemData[i];
      }
      int sum = Math.round(micGain * (int) m + systemGain * (int) s);
      mixed[i] = saturate(sum);
    }
    return mixed;
  }

  /** Clamps an integer PCM sum to the 16-bit range. */
  public static short saturate(int v) {
    if (v > 32767) {
      return Short.MAX_VALUE;
    }
    if (v < -32768) {
      return Short.MIN_VALUE;
    }
    return (short) v;
  }

  private static float saturateFloat(float v) {
    // Clamps a float sample to the PCM16 range; process uses it for its mixed output.
    if (v > 32767f) {
      return 32767f;
    }
    if (v < -32768f) {
      return -32768f;
    }
    return v;
  }

  private static void awaitLatch(CountDownLatch latch) {
    try {
      latch.await();
    } catch (InterruptedException e) {
      // An interrupted wait restores the interrupt flag and returns early.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void initialize(int sampleRateHz, int numChannels) {
    // A new positive rate updates sampleRateHz and can restart a running capture; numChannels is
    // stored separately.
    updateApmFormat(sampleRateHz);
    this.numChannels = numChannels;
  }

  @Override
  public void reset(int newRate) {
    updateApmFormat(newRate);
  }

  private synchronized void updateApmFormat(int sampleRateHz) {
    // On a rate change, restart a running playback capture with the new rate.
    if (sampleRateHz > 0 && sampleRateHz != this.sampleRateHz) {
      this.sampleRateHz = sampleRateHz;
      MediaProjection projection = activeProjection;
      // The restart is attempted only while capturing with a stored projection and on Android 10
      // or newer.
      if (capturing && projection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        stopPlaybackCapture();
        startPlaybackCapture(projection);
      }
    }
  }

  @Override
  public void process(int sampleRateHz, int numChannels, ByteBuffer audioBuffer) {
    if (!requiresMixing()) {
      // Microphone mode leaves the capture buffer untouched.
      return;
    }

    // duplicate gives an independent position and byte order, so the caller's buffer keeps its
    // own.
    ByteBuffer local = audioBuffer.duplicate();
    local.order(ByteOrder.nativeOrder());
    FloatBuffer floats = local.asFloatBuffer();
    // One system sample is drained for each remaining float.
    int count = floats.remaining();
    if (count <= 0) {
      return;
    }
    // The drain always yields count samples, padded with zeros, so an underrun mixes in silence.
    short[] system = drainPlayback(count);
    for (int i = 0; i < count; i++) {
      float micF = floats.get(i);
      // System samples are used as raw PCM16 values, and the weighted sum is clamped to the PCM16
      // range.
      float sysF = system[i];
      floats.put(i, saturateFloat(micGain * micF + systemGain * sysF));
    }
  }

  public boolean isCapturing() {
    return capturing;
  }

  public String getMode() {
    return mode;
  }

  public int getPlaybackSampleRateHz() {
    // Holds the latest positive rate from the constructor, initialize or reset.
    return sampleRateHz;
  }

  /**
   * Apply a mixer mode. The system capture worker runs only while mode is {@code system} or
   * {@code both}.
   */
  public synchronized ModeApplyResult setMode(
      String requestedMode, @Nullable MediaProjection projection) {
    if (released) {
      String msg = "Screen audio mixer is released";
      emitStatus(STATE_ERROR, requestedMode, msg);
      return ModeApplyResult.failure(msg);
    }
    boolean needsScreen = MODE_SYSTEM.equals(requestedMode) || MODE_BOTH.equals(requestedMode);
    // Before Android 10, screen modes fall back to microphone and any running capture is stopped.
    if (needsScreen && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      configureForMode(MODE_MICROPHONE);
      stopPlaybackCapture();
      String msg = "System audio capture requires Android 10 (API 29) or newer";
      emitStatus(STATE_UNSUPPORTED, requestedMode, msg);
      return ModeApplyResult.failure(msg);
    }

    configureForMode(requestedMode);
    if (!needsScreen) {
      // Microphone mode stops capture and reports capturing at once.
      stopPlaybackCapture();
      emitStatus(STATE_CAPTURING, mode, null);
      return ModeApplyResult.success();
    }

    if (projection == null) {
      configureForMode(MODE_MICROPHONE);
      stopPlaybackCapture();
      String msg = "No active screen capture MediaProjection for system audio";
      emitStatus(STATE_ERROR, requestedMode, msg);
      return ModeApplyResult.failure(msg);
    }

    // Switching between system and both keeps the running capture; only the gains change.
    if (capturing) {
      emitStatus(STATE_CAPTURING, mode, null);
      return ModeApplyResult.success();
    }
    String error = startPlaybackCapture(projection);
    if (error != null) {
      // A failed start falls back to microphone mode, like the missing-projection path.
      configureForMode(MODE_MICROPHONE);
    }
    return error == null ? ModeApplyResult.success() : ModeApplyResult.failure(error);
  }

  /** Release every mixer-owned playback resource. Safe to call more than once. */
  public void release() {
    // The generation bump comes first, so statuses from every existing session are dropped from
    // now on.
    long requestedGeneration = generationCounter.incrementAndGet();
    markLatestStatusGeneration(requestedGeneration);
    CaptureSession current;
    List<CaptureSession> waiters;
    boolean shouldRelease;
    synchronized (captureLock) {
      // Only the first call tears down; later calls wait on releaseDone.
      shouldRelease = !released;
      if (shouldRelease) {
        released = true;
        current = captureSession;
        if (current != null) {
          moveToTerminatingLocked(current);
        }
      } else {
        current = null;
      }
      // Copied under the lock so the waits below run without holding it.
      waiters = new ArrayList<>(terminatingSessions.values());
    }
    if (!shouldRelease) {
      awaitLatch(releaseDone);
      return;
    }
    // Microphone mode makes process leave the buffer untouched from now on.
    configureForMode(MODE_MICROPHONE);
    try {
      if (current != null) {
        terminateSession(current, null);
      }
      for (CaptureSession session : waiters) {
        // Returns once each session's teardown has finished; the session this thread tore down
        // returns at once.
        session.awaitTerminationIfNeeded();
      }
      activeProjection = null;
    } finally {
      // Counted down in a finally so later release callers never block forever.
      releaseDone.countDown();
    }
  }
}
