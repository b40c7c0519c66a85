/*
 * Hosts a camera preview in an OpenGL view as a uni-app component and pushes it to an RTMP server,
 * with optional local MP4 recording. initComponentHostView builds the view and the RtmpCamera1
 * bound to it, and sets the record folder; every other method relies on those fields, so it must
 * run first. Surface callbacks start the preview and tear down recording, streaming and preview,
 * while touch input drives zoom and focus. JS-callable methods configure encoders, start and stop
 * the stream and recording, switch cameras and report resolutions. Library connection callbacks
 * become JS events through callbackEvent.
 */
package com.ixlevan.project.livestreaming;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtplibrary.view.AspectRatioMode;
import com.pedro.rtplibrary.view.OpenGlView;
import com.ixlevan.project.livestreaming.utils.PathUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RtmpPlugin extends UniComponent<OpenGlView> implements SurfaceHolder.Callback, View.OnTouchListener, ConnectCheckerRtmp {

    private OpenGlView openGlView;
    /**
     * Owns the camera, encoders and RTMP connection; built with this object as its connection
     * checker, so every connection callback below arrives here.
     */
    private RtmpCamera1 rtmpCamera;
    /**
     * Target directory for recordings, created on demand by startRecord.
     */
    private File folder;
    /**
     * Timestamp name of the recording in progress, kept so stopRecord can rebuild the same file
     * path; reset to empty after each stop.
     */
    private String currentDateAndTime = "";


    public RtmpPlugin(UniSDKInstance instance, AbsVContainer parent, int index, AbsComponentData basicComponentData) {
        super(instance, parent, index, basicComponentData);
    }

    public RtmpPlugin(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        super(instance, parent, data);
    }

    @Override
    protected OpenGlView initComponentHostView(Context context) {
        //这里进行了View的初始化
        openGlView = new OpenGlView(context);
        //等比例拉伸
        openGlView.setKeepAspectRatio(true);
        openGlView.setAspectRatioMode(AspectRatioMode.Fill);
        rtmpCamera = new RtmpCamera1(openGlView, this);
        // Registering for surface callbacks ties the preview's lifetime to the view's surface.
        openGlView.getHolder().addCallback(this);
        openGlView.setOnTouchListener(this);
        //文件夹路径
        folder = PathUtils.getRecordPath();
        // Fires only if the page subscribed to onLoadView, and carries an empty detail.
        callbackEvent("onLoadView", null);
        return openGlView;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview starts once the surface has a size rather than in surfaceCreated, which does
        // nothing.
        rtmpCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording and stream are stopped before the preview, so nothing keeps running once the
        // surface is gone.
        if (rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
        }
        if (rtmpCamera.isStreaming()) {
            rtmpCamera.stopStream();
        }
        rtmpCamera.stopPreview();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_MOVE carries no pointer index bits, so comparing the raw action works for
        // multi-touch; two or more fingers moving zoom, a single finger down focuses at the tap
        // point.
        int action = motionEvent.getAction();
        if (motionEvent.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_MOVE) {
                rtmpCamera.setZoom(motionEvent);
            }
        } else {
            if (action == MotionEvent.ACTION_DOWN) {
                rtmpCamera.tapToFocus(view, motionEvent);
            }
        }
        // Consuming every event keeps the rest of each gesture coming to this listener.
        return true;
    }

    @Override
    public void onConnectionStartedRtmp(String rtmpUrl) {

    }


    @Override
    public void onAuthErrorRtmp() {
        callbackEvent("onAuthErrorRtmp", null);
    }

    @Override
    public void onAuthSuccessRtmp() {
        callbackEvent("onAuthSuccessRtmp", null);
    }

    @Override
    public void onConnectionFailedRtmp(final String reason) {
        onLiveStateChangeCallback(LiveState.LiveError, reason);
    }

    @Override
    public void onConnectionSuccessRtmp() {
        onLiveStateChangeCallback(LiveState.LiveStart, null);
    }

    @Override
    public void onDisconnectRtmp() {
        onLiveStateChangeCallback(LiveState.LiveStop, null);
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {
        // The new bitrate value itself is not passed on; the event carries an empty detail.
        callbackEvent("onNewBitrateRtmp", null);
    }

    /**
     * Posts to the host view so the event is fired on the UI thread whichever thread reported the
     * change; state is sent as its getState() value and msg only when non-null.
     */
    private void onLiveStateChangeCallback(final LiveState state, final String msg) {
        getHostView().post(new Runnable() {
            @Override
            public void run() {
                Map data = new HashMap();
                if (state != null) {
                    data.put("state", state.getState());
                }
                if (msg != null) {
                    data.put("msg", msg);
                }
                callbackEvent("onLiveStateChange", data);
            }
        });
    }


    /**
     * Starts from defaults, overrides each one the JSON supplies, then prepares both encoders;
     * only when both succeed and a JSON object was given does it switch to the front camera if
     * asked and start streaming. The callback always receives both prepare results.
     */
    @UniJSMethod(uiThread = true)
    public void initVideoAndAudio(JSONObject jsonObject, UniJSCallback callback) {
        int width;
        int height;
        // 2560 * 1000 = 2,560,000; audio below is 128 * 1024 = 131,072.
        int bitRate = 2560 * 1000; //kbps
        int fps = 30;

        int audioBitRate = 128 * 1024;
        int rate = 44100;
        boolean isStereo = true;
        boolean echoCanceler = false;
        boolean noiseSuppressor = false;

        List<Camera.Size> optimalSizeList = rtmpCamera.getResolutionsBack();
        // The default size is the first back-camera resolution, so this needs a non-empty list.
        Camera.Size size = optimalSizeList.get(0);
        width = size.width;
        height = size.height;

        if (jsonObject != null) {
            JSONObject video = jsonObject.getJSONObject("video");
            JSONObject audio = jsonObject.getJSONObject("audio");
            if (video != null) {
                JSONObject sizeJSONObject = video.getJSONObject("size");
                if (sizeJSONObject != null) {
                    // A missing key reads as null and keeps the default; for example
                    // {"video":{"bitRate":1000000}} keeps the default size and 30 fps but uses
                    // 1,000,000 for the bit rate.
                    width = sizeJSONObject.getInteger("width") != null ? sizeJSONObject.getInteger("width") : width;
                    height = sizeJSONObject.getInteger("height") != null ? sizeJSONObject.getInteger("height") : height;
                }
                bitRate = video.getInteger("bitRate") != null ? video.getInteger("bitRate") : bitRate;
                fps = video.getInteger("frameRate") != null ? video.getInteger("frameRate") : fps;
            }
            if (audio != null) {
                // The audio key is spelled "bitrate", unlike the video key "bitRate".
                audioBitRate = audio.getInteger("bitrate") != null ? audio.getInteger("bitrate") : audioBitRate;
                rate = audio.getInteger("sampleRate") != null ? audio.getInteger("sampleRate") : rate;
                isStereo = audio.getBoolean("isStereo") != null ? audio.getBoolean("isStereo") : isStereo;
                echoCanceler = audio.getBoolean("echoCanceler") != null ? audio.getBoolean("echoCanceler") : echoCanceler;
                noiseSuppressor = audio.getBoolean("noiseSuppressor") != null ? audio.getBoolean("noiseSuppressor") : noiseSuppressor;
            }
        }
        int rotation = CameraHelper.getCameraOrientation(getContext());
        boolean videoPrepared = rtmpCamera.prepareVideo(width, height, fps, bitRate, rotation);
        boolean audioPrepared = rtmpCamera.prepareAudio(audioBitRate, rate, isStereo, echoCanceler, noiseSuppressor);
        if (videoPrepared && audioPrepared && jsonObject != null) {
            Boolean isFrontCamera = jsonObject.getBoolean("frontCamera");
            if (isFrontCamera != null && isFrontCamera && !rtmpCamera.isFrontCamera()) {
                // Passing no callback means a failed switch is reported to no one.
                switchCamera(null);
            }
            // An empty or missing url prepares the encoders without connecting.
            if (!rtmpCamera.isStreaming()) {
                String pushUrl = jsonObject.getString("url");
                String user = jsonObject.getString("user");
                String password = jsonObject.getString("password");
                // Credentials are applied only when both user and password are non-empty.
                if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                    rtmpCamera.setAuthorization(user, password);
                }
                if (!TextUtils.isEmpty(pushUrl)) {
                    rtmpCamera.startStream(pushUrl);
                }
            }
        }
        if (callback != null) {
            Map data = new HashMap();
            data.put("prepareVideo", videoPrepared);
            data.put("prepareAudio", audioPrepared);
            callback.invoke(data);
        }
    }

    /**
     * Reads url, user and password from jsonObject, so it must be non-null. Code 0 only means the
     * connection was requested; success or failure arrives later as onLiveStateChange. Code 1 is
     * returned when a stream is already running.
     */
    @UniJSMethod(uiThread = true)
    public void startStream(JSONObject jsonObject, UniJSCallback callback) {
        int code;
        String message = "";
        Map data = new HashMap();
        if (!rtmpCamera.isStreaming()) {
            String pushUrl = jsonObject.getString("url");
            String user = jsonObject.getString("user");
            String password = jsonObject.getString("password");
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                rtmpCamera.setAuthorization(user, password);
            }
            rtmpCamera.startStream(pushUrl);
            code = 0;
        } else {
            code = 1;
            message = "It is streaming";
        }
        data.put("code", code);
        data.put("msg", message);
        if (callback != null) {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopStream() {
        if (rtmpCamera.isStreaming()) {
            rtmpCamera.stopStream();
        }
    }

    /**
     * Code 0 on success; code 1 with the exception's message when the other camera can't be
     * opened, and msg is left out when that message is null.
     */
    @UniJSMethod(uiThread = true)
    public void switchCamera(UniJSCallback callback) {
        String message = "";
        int code;
        Map data = new HashMap();
        try {
            rtmpCamera.switchCamera();
            code = 0;
        } catch (CameraOpenException e) {
            message = e.getMessage();
            code = 1;
        }
        data.put("code", code);
        if (message != null) {
            data.put("msg", message);
        }
        if (callback != null) {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getResolution(UniJSCallback callback) {
        // Only back-camera sizes are listed; if the list is null the result has no "resolution"
        // key.
        List<Camera.Size> sizes = rtmpCamera.getResolutionsBack();
        Map backData = new HashMap();
        if (sizes != null) {
            List resolution = new ArrayList();
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                Map data = new HashMap();
                data.put("width", size.width);
                data.put("height", size.height);
                resolution.add(data);
            }
            backData.put("resolution", resolution);
        }
        if (callback != null) {
            callback.invoke(backData);
        }
    }

    @UniJSMethod(uiThread = true)
    public void enableAudio() {
        // Each audio toggle checks the mute state first, so calling it twice in a row does nothing
        // the second time.
        if (rtmpCamera.isAudioMuted()) {
            rtmpCamera.enableAudio();
        }
    }

    @UniJSMethod(uiThread = true)
    public void disableAudio() {
        if (!rtmpCamera.isAudioMuted()) {
            rtmpCamera.disableAudio();
        }
    }

    /**
     * Builds the file name from the local date and time to the second and keeps it in the field so
     * stopRecord can find the file. On IOException it stops the recorder and still asks the
     * gallery to index the path.
     */
    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject json) {
        if (!rtmpCamera.isRecording()) {
            try {
                if (!folder.exists()) {
                    // mkdir creates only the last level of the path.
                    folder.mkdir();
                }
                String currentDateAndTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                this.currentDateAndTime = currentDateAndTime;
                rtmpCamera.startRecord(folder.getAbsolutePath() + "/" + currentDateAndTime + ".mp4");
            } catch (IOException e) {
                rtmpCamera.stopRecord();
                PathUtils.updateGallery(getContext(), folder.getAbsolutePath() + "/" + currentDateAndTime + ".mp4");
            }
        }
    }

    /**
     * Rebuilds the path from the stored name, so it must match what startRecord used; only acts
     * while recording.
     */
    @UniJSMethod(uiThread = true)
    public void stopRecord() {
        if (rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
            PathUtils.updateGallery(getContext(), folder.getAbsolutePath() + "/" + currentDateAndTime + ".mp4");
            this.currentDateAndTime = "";
        }
    }


    /**
     * Fires the event only if its name is among the events the page bound, stopping at the first
     * match; data is wrapped under "detail", and with null data the detail map is empty.
     */
    void callbackEvent(String event, Map data) {
        List<String> list = getEvents();
        for (int i = 0, l = list.size(); i < l; ++i) {
            String eventStr = list.get(i);
            if (eventStr.equals(event)) {
                Map detail = new HashMap();
                if (data != null) {
                    detail.put("detail", data);
                }
                fireEvent(event, detail);
                break;
            }
        }
    }

    /**
     * Returns null when the component's context is not an Activity.
     */
    private Activity getActivity() {
        Context context = getContext();
        if (context != null && (context instanceof Activity)) {
            return (Activity) context;
        }
        return null;
    }
}
