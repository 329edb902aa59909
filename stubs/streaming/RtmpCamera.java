// Stand-in for RootEncoder's camera RTMP streamer (the app names it streaming.RtmpCamera).
// Camera, microphone and the H.264/AAC encoders are devices and are not rebuilt: preview and
// encoder set-up only keep their state. startStream checks the endpoint as the library does and
// opens the TCP connection to the ingest server on a background thread, reporting through the
// ConnectChecker (started, then success or failure); stopStream closes it and reports the
// disconnect. No media is sent.
package streaming;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtmpCamera {

    private static final Pattern URL_PATTERN = Pattern.compile("^rtmps?://([^/:]+)(?::(\\d+))*/([^/]+)/?([^*]*)$");
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final OpenGlView view;
    private final ConnectChecker connectChecker;
    private boolean videoPrepared;
    private boolean audioPrepared;
    private boolean audioMuted;
    private boolean onPreview;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private volatile boolean streaming;
    private volatile Socket socket;
    private Thread connectThread;

    public RtmpCamera(OpenGlView view, ConnectChecker connectChecker) {
        this.view = view;
        this.connectChecker = connectChecker;
    }

    /** Sets up the video encoder; false when the size or bitrate cannot be encoded. */
    public boolean prepareVideo(int width, int height, int bitrate) {
        videoPrepared = width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0 && bitrate > 0;
        return videoPrepared;
    }

    /** Sets up the audio encoder; false when the parameters cannot be encoded. */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        audioPrepared = bitrate > 0 && sampleRate > 0;
        return audioPrepared;
    }

    public void startPreview(CameraHelper.Facing cameraFacing) {
        facing = cameraFacing;
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void switchCamera() {
        facing = facing == CameraHelper.Facing.BACK ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
    }

    public CameraHelper.Facing getCameraFacing() {
        return facing;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public void disableAudio() {
        audioMuted = true;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStream(String url) {
        if (streaming) {
            return;
        }
        streaming = true;
        connectThread = new Thread(() -> connect(url), "RtmpCamera-connect");
        connectThread.start();
    }

    private void connect(String url) {
        Matcher m = url == null ? null : URL_PATTERN.matcher(url);
        if (m == null || !m.matches()) {
            streaming = false;
            connectChecker.onConnectionFailed("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            return;
        }
        connectChecker.onConnectionStarted(url);
        String host = m.group(1);
        int port = m.group(2) != null ? Integer.parseInt(m.group(2)) : (url.startsWith("rtmps") ? 443 : 1935);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            if (!streaming) {
                s.close();
                return;
            }
            socket = s;
            connectChecker.onConnectionSuccess();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            if (streaming) {
                streaming = false;
                connectChecker.onConnectionFailed("Error configure stream, " + e.getMessage());
            }
        }
    }

    public void stopStream() {
        if (!streaming) {
            return;
        }
        streaming = false;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        connectChecker.onDisconnect();
    }
}
