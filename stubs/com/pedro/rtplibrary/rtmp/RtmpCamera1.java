// Stand-in for the RTMP camera library's RtmpCamera1: the camera (platform's old Camera API), the
// encoder settings and the RTMP connection (a real TCP connection to the url's host and port).
package com.pedro.rtplibrary.rtmp;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.view.OpenGlView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtmpCamera1 {
    private static final Pattern RTMP_URL = Pattern.compile("^rtmp://([^/:]+)(?::(\\d{1,5}))?/([^/]+)/(.+)$");
    private static final List<Integer> SAMPLE_RATES = Arrays.asList(8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000);

    private final OpenGlView view;
    private final ConnectCheckerRtmp checker;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean previewing;
    private volatile boolean streaming;
    private boolean muted;
    private String user;
    private String password;
    private Socket socket;
    private FileOutputStream record;
    private float lastSpacing;

    public RtmpCamera1(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        view = openGlView;
        checker = connectChecker;
    }

    private static int cameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }

    private void openCamera() {
        int id = cameraId(facing);
        if (id < 0) throw new CameraOpenException("No camera facing " + (facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "front"));
        camera = Camera.open(id);
        try {
            camera.setPreviewDisplay(view.getHolder());
        } catch (IOException e) {
            camera.release();
            camera = null;
            throw new CameraOpenException("Preview display refused: " + e.getMessage());
        }
        camera.startPreview();
        previewing = true;
    }

    public void startPreview() {
        if (previewing) return;
        openCamera();
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    public void switchCamera() throws CameraOpenException {
        int other = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (cameraId(other) < 0) throw new CameraOpenException("There is no other camera to switch to");
        boolean wasPreviewing = previewing;
        stopPreview();
        facing = other;
        if (wasPreviewing) openCamera();
    }

    public boolean isFrontCamera() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Preview sizes of the back camera; empty when there is none. */
    public List<Camera.Size> getResolutionsBack() {
        if (camera != null && facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return camera.getParameters().getSupportedPreviewSizes();
        }
        int id = cameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (id < 0) return new ArrayList<>();
        Camera back = Camera.open(id);
        try {
            return back.getParameters().getSupportedPreviewSizes();
        } finally {
            back.release();
        }
    }

    /**
     * This stub only checks the arguments and configures no encoder, unlike the library, where
     * prepareVideo sets up the video encoder and returns false when that fails.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        return width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0
                && fps > 0 && fps <= 60 && bitrate > 0 && rotation >= 0 && rotation < 360 && rotation % 90 == 0;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        return bitrate > 0 && SAMPLE_RATES.contains(sampleRate);
    }

    public void setAuthorization(String user, String password) {
        // These credentials are only stored here and never sent, unlike the library, which uses
        // them to authenticate with the RTMP server.
        this.user = user;
        this.password = password;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Connects off the caller's thread; the outcome goes to the connection checker. */
    public void startStream(final String url) {
        streaming = true;
        final Socket s = new Socket();
        synchronized (this) {
            socket = s;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                checker.onConnectionStartedRtmp(url);
                Matcher m = url == null ? null : RTMP_URL.matcher(url);
                String reason = null;
                if (m == null || !m.matches()) {
                    reason = "Endpoint malformed, should be: rtmp://host[:port]/app/stream";
                } else {
                    int port = m.group(2) != null ? Integer.parseInt(m.group(2)) : 1935;
                    try {
                        // Only a plain TCP connect happens here, with no RTMP handshake or publish
                        // and no media sent, unlike the library, which reports success only after
                        // the server accepts the stream.
                        s.connect(new InetSocketAddress(m.group(1), port), 5000);
                    } catch (IOException | IllegalArgumentException e) {
                        reason = "Connection failed: " + e.getMessage();
                    }
                }
                synchronized (RtmpCamera1.this) {
                    if (socket != s) return; // stopped meanwhile
                    if (reason != null) {
                        closeSocket();
                        streaming = false;
                    }
                }
                if (reason != null) checker.onConnectionFailedRtmp(reason);
                else checker.onConnectionSuccessRtmp();
            }
        }, "rtmp-connect").start();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    public void stopStream() {
        synchronized (this) {
            if (socket != null) closeSocket();
            streaming = false;
        }
        checker.onDisconnectRtmp();
    }

    public boolean isAudioMuted() {
        return muted;
    }

    public void disableAudio() {
        muted = true;
    }

    public void enableAudio() {
        muted = false;
    }

    public boolean isRecording() {
        return record != null;
    }

    public void startRecord(String path) throws IOException {
        // This stub only creates or truncates the file and never writes to it, unlike the library,
        // which records the encoded stream as an MP4 file.
        record = new FileOutputStream(path);
    }

    public void stopRecord() {
        if (record == null) return;
        try {
            record.close();
        } catch (IOException ignored) {
        }
        record = null;
    }

    /** Pinch: fingers moving apart zoom in one step, closer zoom out. */
    public void setZoom(MotionEvent event) {
        float spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        float last = lastSpacing;
        lastSpacing = spacing;
        if (camera == null || last == 0 || spacing == last) return;
        Camera.Parameters p = camera.getParameters();
        if (!p.isZoomSupported()) return;
        int zoom = p.getZoom() + (spacing > last ? 1 : -1);
        p.setZoom(Math.max(0, Math.min(p.getMaxZoom(), zoom)));
        camera.setParameters(p);
    }

    /** Focuses on a small area around the tap (camera coordinates -1000..1000). */
    public void tapToFocus(View view, MotionEvent event) {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        if (p.getMaxNumFocusAreas() > 0 && view.getWidth() > 0 && view.getHeight() > 0) {
            int x = (int) (event.getX() / view.getWidth() * 2000 - 1000);
            int y = (int) (event.getY() / view.getHeight() * 2000 - 1000);
            Rect r = new Rect(Math.max(-1000, x - 100), Math.max(-1000, y - 100), Math.min(1000, x + 100), Math.min(1000, y + 100));
            p.setFocusAreas(Collections.singletonList(new Camera.Area(r, 1000)));
        }
        if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(p);
        camera.cancelAutoFocus();
        camera.autoFocus(null);
    }
}
