/*
 * Shows a Camera2 preview in a SurfaceView inside a black FrameLayout, and gives callers control
 * over resolution, FPS, flash, zoom, camera switching, MP4 recording and Base64 JPEG snapshots.
 * The SurfaceHolder callback drives the lifecycle. Surface creation starts a HandlerThread, the
 * orientation listener and the pinch detector, then opens the camera, and onOpened posts a view
 * resize and a session rebuild to that thread. Flash, FPS and zoom changes write into the shared
 * previewRequestBuilder and resubmit it. Resolution, snapshot and recording changes close the
 * session and build a new one. isSessionReconstructing acts as a lock that setters check, and
 * surface destruction closes the camera and stops the thread.
 */
package uts.SurfaceView.android.hybrid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Range
import android.util.Size
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.console

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 相机渲染工具类：处理后台线程、相机生命周期、配置管理（分辨率/FPS/缩放）
 */
class CameraRenderer(private val context: Context) {
    companion object {
        private const val TAG = "CameraRenderer"
        /**
         * Request code passed to ActivityCompat.requestPermissions by checkAllPermissions.
         */
        const val PERMISSION_REQUEST_ALL = 1002
        
        // 日志输出统一方法（适配 console 调试）
        private fun log(message: String, level: String = "info") {
            // Every branch writes through console.log, so levels differ only by their text prefix;
            // an unknown level name gets the LOG prefix.
            when (level) {
                "info" -> console.log("【INFO】${TAG}: $message")
                "warn" -> console.log("【WARN】${TAG}: $message")
                "debug" -> console.log("【DEBUG】${TAG}: $message")
                "error" -> console.log("【ERROR】${TAG}: $message")
                else -> console.log("【LOG】${TAG}: $message")
            }
        }
    }

    // 后台线程相关
    private var backgroundThread: HandlerThread? = null
    /**
     * Both stay null until surfaceCreated starts the thread, and become null again after
     * stopBackgroundThread. Every backgroundHandler?.post is a no-op while the handler is null, so
     * work posted before the surface exists or after release is dropped.
     */
    private var backgroundHandler: Handler? = null

    // 相机相关组件
    private val previewView: SurfaceView
    /**
     * This container hosts previewView, which adjustSurfaceViewSize sizes and offsets inside it,
     * and it is also the touch target for pinch zoom.
     */
    val previewContainer: FrameLayout // 外部可访问的预览容器（允许通过 API 复用 View）
    /**
     * Chosen in openCamera from cameraIds by lens facing or stored index, falling back to the
     * first id.
     */
    private var cameraId: String? = null
    /**
     * Non-null only between onOpened and a disconnect, error or release; most public setters
     * refuse to act while it is null.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Shared by whichever session is active. Preview rebuilds create it from TEMPLATE_PREVIEW and
     * recording from TEMPLATE_RECORD, and the flash, FPS and zoom paths change it before
     * resubmitting.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var mediaRecorder: MediaRecorder? = null // 视频录制机
    /**
     * Becomes true only in the recording session's onConfigured after recorder.start succeeds;
     * stopRecording and switchToNextCamera clear it.
     */
    private var isRecording = false // 录制状态标记
    private var videoUri: Uri? = null // 视频文件 Uri
    private var videoPfd: ParcelFileDescriptor? = null // 视频文件描述符
    private var videoOutputFile: File? = null
    /**
     * Only reported back by getCurrentResolution; the buffer sizes actually used come from
     * optimalSize, which setResolution updates alongside it.
     */
    private var currentResolution: Size = Size(1920, 1080) // 默认高分辨率（1080P渲染）
    /**
     * Filled in openCamera from the SurfaceHolder output sizes; setResolution accepts only an
     * exact member of this list.
     */
    private var availableResolutions: List<Size> = emptyList()
    /**
     * IntRange equality compares both ends, so setFpsRange needs an exact match with one of the
     * ranges the camera reports.
     */
    private var currentFpsRange: IntRange = IntRange(30, 30) // 默认固定 30FPS
    private var availableFpsRanges: List<IntRange> = emptyList() // 可用 FPS 范围
    /**
     * Stays null when the camera reports no MediaRecorder sizes, and startRecording then returns
     * false.
     */
    private var optimalRecordSize: Size? = null // 录制专用尺寸
    // 支持的闪光灯模式
    private val supportedFlashModes: MutableList<String> = mutableListOf()
    
    // 闪光灯模式
    var flashMode: String = "off"
        /**
         * Changed only by setFlashMode, after the name is normalised and checked against
         * supportedFlashModes.
         */
        private set
    
    // 快照相关组件
    private var imageReader: ImageReader? = null
    /**
     * Lens facing constant passed to openCamera; switchToNextCamera flips it between back and
     * front.
     */
    private var currentFacing = CameraCharacteristics.LENS_FACING_BACK // 默认后置摄像头
    /**
     * Stored by takePicture and invoked on the UI thread with a JSON string, only when the context
     * is an Activity.
     */
    private var screenshotCallback: ((String) -> Unit)? = null // 快照回调（Base64）
    /**
     * Must be true before a snapshot session rebuild, because the rebuild methods add the
     * ImageReader surface only while it is set; it is cleared once a frame is processed.
     */
    private var isTakingScreenshot = false // 快照状态标记
    private var screenshotWidth: Int = 0
    private var screenshotHeight: Int = 0
    private var screenshotX: Int = 0
    private var screenshotY: Int = 0

    /**
     * The listener built in setupImageReader, registered on the reader created there.
     */
    private var imageAvailableListener: ImageReader.OnImageAvailableListener? = null
    /**
     * Refreshed from CameraManager.cameraIdList on each openCamera call.
     */
    private var cameraIds = emptyArray<String>() // 所有可用摄像头 ID 列表
    /**
     * openCamera uses this index only when no lens facing is requested; switchToNextCamera sets it
     * to the id it picks.
     */
    var currentCameraIndex: Int = 0 // 当前选中的摄像头索引
        private set

    // 屏幕方向/旋转相关
    private var orientationListener: OrientationEventListener? = null
    /**
     * Derived in updatePreviewRotationAndMirror. It is used as JPEG_ORIENTATION, reported in
     * snapshot results and snapped by calculateVideoRotation for the recording hint.
     */
    private var previewRotation: Int = 0 // 预览旋转角度（0/90/180/270）
    private var isFrontMirror = false // 是否需要镜像（前置摄像头）
    /**
     * SENSOR_ORIENTATION of the open camera in degrees; it decides whether camera width and height
     * are swapped when matched against the screen.
     */
    private var sensorOrientation: Int = 0 // 传感器方向

    // 屏幕/容器尺寸相关
    private var currentScreenRotation: Int = 0 // 屏幕旋转角度
    /**
     * The surface pair holds the last size from surfaceChanged or the display metrics. The
     * container pair copies it, and sizing, aspect ratio and pinch-focus normalisation read the
     * container pair.
     */
    private var currentSurfaceWidth: Int = 0 // SurfaceView实际宽度（像素）
    private var currentSurfaceHeight: Int = 0 // SurfaceView实际高度（像素）
    private var currentContainerWidth: Int = 0 // 预览容器实际宽度（像素）
    private var currentContainerHeight: Int = 0 // 预览容器实际高度（像素）
    /**
     * Always short side over long side, so it is at most 1 in either orientation; a 1080x1920
     * container gives 0.5625.
     */
    var screenAspectRatio: Float = 9f / 16f // 动态计算的屏幕比例（默认竖屏9:16）
        private set
    /**
     * Buffer size for the preview surface and the snapshot ImageReader, set from the camera's
     * sizes in openCamera or by setResolution.
     */
    private var optimalSize: Size = Size(1080, 1920) // 缓存预览尺寸（适配屏幕比例）
    private var defaultSize: Size = Size(1080, 1920) // 默认尺寸（按屏幕计算）
    /**
     * Read and written under synchronized(this), because adjustSurfaceViewSize sets it on the
     * calling thread and the posted UI block clears it.
     */
    private var isSizeCalculating = false // 防止尺寸计算重复触发
    /**
     * Set after the first adjustSurfaceViewSize from either surfaceChanged or onOpened. Later
     * surface changes then only rebuild the session and do not resize the view.
     */
    private var isPreviewSizeInitialized = false // 标记预览尺寸是否首次初始化

    // 缩放变量
    private var currentScale = 1.0f // 当前缩放比例
    /**
     * Replaced in openCamera by the camera's max digital zoom, clamped to 2-20.
     */
    private var maxScale = 10f // 最大缩放比例
    /**
     * Active pixel array of the sensor; zoom crop rectangles are computed within its width and
     * height.
     */
    private var sensorActiveRect: Rect? = null // 传感器活动区域
    /**
     * Assigned in surfaceCreated; the container gets its touch listener in the same step, so
     * touches never reach it uninitialised.
     */
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * The focus is a 0-1 fraction of the container, so applyZoom can map it onto the sensor
     * rectangle whatever the pixel sizes; 0.5 means centre.
     */
    private var lastScaleFocusX = 0.5f // 上一次缩放中心（X方向）
    private var lastScaleFocusY = 0.5f // 上一次缩放中心（Y方向）

    // 帧处理优化（3秒一次）
    private val FRAME_PROCESS_INTERVAL = 3000L
    /**
     * Time of the last frame the ImageReader listener accepted. Frames arriving within
     * FRAME_PROCESS_INTERVAL of it are closed unprocessed, so a snapshot request can wait up to
     * 3000 ms after the previously accepted frame.
     */
    private var lastFrameProcessTime = 0L
    /**
     * True while a session is torn down and rebuilt, and during releases. Setters, switching and
     * recording refuse to start while it is set, and the rebuild methods return early on it.
     */
    private var isSessionReconstructing = false // 会话重建状态锁

    // SurfaceView回调（初始化相机/调整尺寸）
    private val surfaceHolderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            log("SurfaceView 创建完成，初始化相机")
            // openCamera passes backgroundHandler for the camera callbacks, so the thread must be
            // started before the camera is opened.
            startBackgroundThread()
            startOrientationListener()
            initScaleGestureDetector() 
            openCamera(currentFacing)
        }

        // Records the new size as both surface and container size, then posts the resize and
        // rebuild so they run on the camera thread.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            currentSurfaceWidth = width
            currentSurfaceHeight = height
            currentContainerWidth = width
            currentContainerHeight = height

            // 后台线程执行重建，避免阻塞主线程
            backgroundHandler?.post {
                // If the camera has not opened yet, nothing happens here; onOpened performs the
                // same first-resize-then-rebuild sequence.
                if (cameraDevice != null) {
                    // 仅首次需要调整尺寸，后续保留防抖
                    if (!isPreviewSizeInitialized) {
                        adjustSurfaceViewSize()
                        isPreviewSizeInitialized = true
                    }
                    safeRecreatePreviewSession()
                }
            }
        }

        // releaseAllResources also stops the background thread, so a later surfaceCreated starts a
        // fresh one and reopens the camera.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            log("SurfaceView 销毁，释放相机资源")
            stopOrientationListener()
            releaseAllResources()
        }
    }

    // 相机状态回调（处理打开/错误/连接）
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            log("相机打开成功：${camera.id}")
            // Assigned before the rebuild is posted, because safeRecreatePreviewSession returns
            // early while cameraDevice is null.
            cameraDevice = camera
            backgroundHandler?.post {
                if (!isPreviewSizeInitialized) {
                    adjustSurfaceViewSize()
                    isPreviewSizeInitialized = true
                }
                safeRecreatePreviewSession()
            }
        }

        override fun onDisconnected(camera: CameraDevice) {
            log("相机连接断开，1 秒后重试")
            camera.close()
            cameraDevice = null
            // The reopen is delayed 1000 ms on the camera thread and uses currentFacing, so the
            // same lens is tried again.
            backgroundHandler?.postDelayed({ openCamera(currentFacing) }, 1000)
        }

        override fun onError(camera: CameraDevice, error: Int) {
            val errorMsg = when (error) {
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "相机被占用"
                CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "超出最大使用数"
                CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "相机已禁用"
                else -> "未知错误（$error）"
            }
            log("相机打开失败：$errorMsg", "error")
            // Unlike a disconnect, an error closes the device without retrying. The camera stays
            // closed until openCamera runs again, for example from onPermissionGranted or a new
            // surface.
            camera.close()
            cameraDevice = null
        }
    }

    init {
        // 创建预览 SurfaceView 并挂到黑色背景容器中
        previewView = SurfaceView(context).apply {
            // SURFACE_TYPE_PUSH_BUFFERS is deprecated and is set only below Android S.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
            }
            // With the callback attached, creation of the view's surface is what starts the
            // camera.
            holder.addCallback(surfaceHolderCallback)
        }
        previewContainer = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
            // Added without explicit params, so FrameLayout supplies its own LayoutParams, which
            // adjustSurfaceViewSize later casts to MarginLayoutParams.
            addView(previewView)
        }

        // Permission is requested only when the context is an Activity. The result arrives there
        // with request code PERMISSION_REQUEST_ALL, after which onPermissionGranted reopens the
        // camera.
        checkAllPermissions()

        // 初始屏幕旋转
        currentScreenRotation = try {
            // Display.rotation is a 0-3 index rather than degrees; 0 is used when the window
            // service is missing or the call throws.
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.rotation ?: 0
        } catch (e: Exception) {
            log("获取屏幕旋转失败：${e.message}", "error")
            0
        }

        // 初始屏幕尺寸
        val metrics: DisplayMetrics? = try {
            // The display metrics seed the surface and container sizes before any surfaceChanged
            // arrives. A value of 0 means unknown and makes later sizing steps return early.
            context.resources?.displayMetrics
        } catch (e: Exception) {
            log("获取屏幕尺寸失败：${e.message}", "error")
            null
        }
        currentSurfaceWidth = metrics?.widthPixels ?: 0
        currentSurfaceHeight = metrics?.heightPixels ?: 0
        currentContainerWidth = metrics?.widthPixels ?: 0
        currentContainerHeight = metrics?.heightPixels ?: 0

        // Both calculations read the container size set just above, so they must run after it.
        calculateDefaultSize()
        updateScreenAspectRatio()
    }

    /**
     * 设置预览分辨率
     * @param width 宽度
     * @param height 高度
     * @return 是否设置成功
     */
    fun setResolution(width: Int, height: Int): Boolean {
        // Rejected while no camera is open, because availableResolutions is only filled in
        // openCamera.
        if (cameraDevice == null || isSessionReconstructing) {
            log("相机未准备好，无法设置分辨率", "error")
            return false
        }
        val newSize = Size(width, height)
        // Size equality is by width and height, so 1920x1080 and 1080x1920 are different entries;
        // the caller must pass the orientation the camera reports.
        if (!availableResolutions.contains(newSize)) {
            log("不支持的分辨率：${width}x${height}", "warn")
            return false
        }
        currentResolution = newSize
        // The preview buffer and the snapshot reader follow the chosen resolution.
        optimalSize = newSize
        log("分辨率已设置：${width}x${height}")
        // The resize and rebuild run later on the camera thread, and the method returns true
        // before either happens, so true means accepted rather than applied.
        backgroundHandler?.post {
            adjustSurfaceViewSize()
            safeRecreatePreviewSession()
        }
        return true
    }

    /** 获取当前分辨率 */
    fun getCurrentResolution(): Map<String, Int> {
        return mapOf("width" to currentResolution.width, "height" to currentResolution.height)
    }

    /** 获取所有可用分辨率 */
    fun getAvailableResolutions(): List<Map<String, Int>> {
        return availableResolutions.map { mapOf("width" to it.width, "height" to it.height) }
    }

    /**
     * 设置 FPS 范围
     * @param minFps 最小FPS
     * @param maxFps 最大FPS
     * @return 是否设置成功
     */
    fun setFpsRange(minFps: Int, maxFps: Int): Boolean {
        if (cameraDevice == null || isSessionReconstructing) {
            log("相机未准备好，无法设置 FPS", "error")
            return false
        }
        // With minFps greater than maxFps the IntRange is empty and matches none of the reported
        // ranges.
        val newFpsRange = IntRange(minFps, maxFps)
        if (!availableFpsRanges.contains(newFpsRange)) {
            log("不支持的 FPS 范围：$minFps-$maxFps", "warn")
            return false
        }
        currentFpsRange = newFpsRange
        log("FPS 范围已设置：$minFps-$maxFps")
        // Only the builder is updated and no repeating request is resubmitted here. The range
        // reaches the camera with the next request built from the builder, such as a zoom or flash
        // change or a session rebuild.
        updateFpsInPreviewRequest()
        return true
    }

    /** 获取当前 FPS 范围 */
    fun getCurrentFpsRange(): Map<String, Int> {
        return mapOf("min" to currentFpsRange.first, "max" to currentFpsRange.last)
    }

    /** 获取所有可用 FPS 范围 */
    fun getAvailableFpsRanges(): List<Map<String, Int>> {
        return availableFpsRanges.map { mapOf("min" to it.first, "max" to it.last) }
    }

    /**
     * 设置闪光灯模式
     * @param mode off/on/auto/torch
     * @return 是否设置成功
     */
    fun setFlashMode(mode: String): Boolean {
        if (cameraDevice == null || isSessionReconstructing) {
            log("相机未准备好，无法设置闪光灯 (cameraDevice=${cameraDevice != null}, isSessionReconstructing=$isSessionReconstructing)", "error")
            return false
        }
        
        // 规范化输入（支持大小写）
        val normalizedMode = when (mode.lowercase()) {
            "off" -> "off"
            "on" -> "on"
            "auto" -> "auto"
            "torch" -> "torch"
            else -> {
                // The return inside the when exits setFlashMode for any name other than the four
                // accepted ones.
                log("不支持的闪光灯模式：$mode", "warn")
                return false
            }
        }
        
        // 检查是否在支持列表中（避免不适用的模式）
        if (!supportedFlashModes.contains(normalizedMode)) {
            log("当前摄像头不支持闪光灯模式：$normalizedMode, 支持的模式：${supportedFlashModes.joinToString(", ")}", "warn")
            return false
        }
        
        // Stored before the builder update, so a later session rebuild also applies it through
        // updateFlashModeInPreviewRequest.
        flashMode = normalizedMode
        log("闪光灯模式已设置：$mode -> $normalizedMode", "info")
        updateFlashModeInPreviewRequest()
        return true
    }

    // 获取当前可用闪光灯模式列表
    public fun getSupportedFlashModes(): List<String> {
        // Returns a copy, so callers cannot change the list that openCamera manages.
        return supportedFlashModes.toList()
    }
    
    // 启动拍照（异步回调返回 Base64 图片）
    fun takePicture(callback: (String) -> Unit) {
        // The callback is stored first. If takeScreenshot returns early because the preview is not
        // ready, the callback is kept but not called for this request.
        screenshotCallback = callback
        takeScreenshot() // 内部调用截图逻辑
    }
    
    // 开始视频录制
    fun startVideoRecording(): Boolean {
        return startRecording()
    }
    
    // 停止视频录制并返回文件路径
    @Throws(IOException::class)
    fun stopVideoRecording(): String? {
        // Returns the path from stopRecording, or null when nothing was recording.
        return stopRecording()
    }
    
    // 检查是否正在录制
    fun isVideoRecording(): Boolean {
        return isRecording
    }
    
    // 切换摄像头（前置/后置轮询）
    fun switchCamera(): Boolean {
        return switchToNextCamera()
    }
    
    // 获取可用摄像头数量
    fun getCameraCount(): Int {
        // Returns 0 before the first openCamera, because cameraIds starts empty.
        return cameraIds.size
    }
    
    // 缩放相关API
    
    // 设置缩放比例
    fun setZoomScale(scale: Float): Boolean {
        // The check uses maxScale, which stays 10 until openCamera reads the camera's limit.
        if (scale < 1.0f || scale > maxScale) {
            log("缩放倍数超出范围：$scale (1.0-$maxScale)", "warn")
            return false
        }
        
        currentScale = scale.coerceIn(1.0f, maxScale)
        applyZoom()
        log("缩放倍数已设置：${String.format("%.1f", currentScale)}x")
        return true
    }
    
    // 获取当前缩放比例
    fun getCurrentZoomScale(): Float {
        return currentScale
    }
    
    // 获取最大缩放比例
    fun getMaxZoomScale(): Float {
        return maxScale
    }

    /** 计算默认尺寸（用于首次初始化） */
    private fun calculateDefaultSize() {
        val screenWidth = currentContainerWidth
        val screenHeight = currentContainerHeight
        
        if (screenWidth > 0 && screenHeight > 0) {
            // Example: a 1080x2400 portrait screen gives a base of 1080, a desired width of 540
            // and a size of 303x540, because 540*9/16 is truncated by integer division.
            val baseSize = minOf(screenWidth, screenHeight)
            // 基础尺寸取屏幕短边的一半
            val desiredWidth = baseSize / 2
            
            defaultSize = if (screenWidth > screenHeight) {
                // 横屏：保持16:9宽高比
                Size(desiredWidth, desiredWidth * 9 / 16)
            } else {
                // 竖屏：确保渲染更大
                Size(desiredWidth * 9 / 16, desiredWidth)
            }
            log("根据屏幕尺寸计算默认尺寸：屏幕 (${screenWidth}x${screenHeight})，默认尺寸${defaultSize.width}x${defaultSize.height}")
        } else {
            // 无法获取屏幕尺寸时，使用高分辨率尺寸
            defaultSize = Size(1080, 1920)
            // Reached when the display metrics were missing or zero.
            log("无法获取屏幕尺寸，使用默认尺寸：${defaultSize.width}x${defaultSize.height}")
        }
    }

    /** 动态计算屏幕比例（短边/长边，适配预览） */
    private fun updateScreenAspectRatio() {
        // Returns without change while either dimension is 0, keeping the previous ratio.
        if (currentContainerWidth == 0 || currentContainerHeight == 0) return
        // 选短边、长边（无论横竖屏，都计算“短边/长边”）
        val (shortSide, longSide) = if (currentContainerWidth < currentContainerHeight) {
            Pair(currentContainerWidth, currentContainerHeight) // 竖屏：宽短高长
        } else {
            Pair(currentContainerHeight, currentContainerWidth) // 横屏：高短宽长
        }
        // Example: a 1080x2400 container gives 1080/2400 = 0.45 in both orientations.
        screenAspectRatio = shortSide.toFloat() / longSide
        log("动态屏幕比例更新：屏幕尺寸 (${currentContainerWidth},${currentContainerHeight})，比例=${String.format("%.4f", screenAspectRatio)}")
    }

    /** 初始化缩放手势检测器 */
    private fun initScaleGestureDetector() {
        // The detector reports a per-event factor, so onScale multiplies it into the running scale
        // and repeated events compound; the result is clamped to 1..maxScale.
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor
                val newScale = (currentScale * scaleFactor).coerceIn(1.0f, maxScale)

                // 更新缩放中心为手势中心点（归一化坐标）
                lastScaleFocusX = detector.focusX / currentContainerWidth
                lastScaleFocusY = detector.focusY / currentContainerHeight

                // applyZoom runs only when the clamped scale changed, so pinching at a limit does
                // not resubmit requests.
                if (newScale != currentScale) {
                    currentScale = newScale
                    applyZoom()
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                super.onScaleEnd(detector)
                log("缩放结束，当前倍数：${String.format("%.1f", currentScale)}x")
            }
        })

        // Returning true consumes every touch on the container, so the detector sees whole gesture
        // sequences.
        previewContainer.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            true
        }
    }

    /** 应用缩放（根据传感器区域计算裁剪区域） */
    private fun applyZoom() {
        // A session being rebuilt has none yet: the crop goes into the builder it will be started
        // with.
        if (cameraDevice == null || previewRequestBuilder == null || sensorActiveRect == null) {
            return
        }

        // The crop is computed on the camera thread, so it reads currentScale and the focus as
        // they are when the task runs, not when it was posted.
        backgroundHandler?.post {
            try {
                // 计算裁剪区域
                val sensorRect = sensorActiveRect!!
                // Example: a 4000x3000 sensor at 2x gives a 2000x1500 crop. A centre focus of
                // 0.5/0.5 puts its middle at 2000,1500, giving left 1000, top 750, right 3000 and
                // bottom 2250.
                val cropWidth = (sensorRect.width() / currentScale).toInt()
                val cropHeight = (sensorRect.height() / currentScale).toInt()

                // 根据中心点计算裁剪区域的左上角坐标
                val centerX = (lastScaleFocusX * sensorRect.width()).toInt()
                val centerY = (lastScaleFocusY * sensorRect.height()).toInt()

                var left = centerX - cropWidth / 2
                var top = centerY - cropHeight / 2

                // 边界检查，防止裁剪区域超出传感器范围
                left = left.coerceIn(0, sensorRect.width() - cropWidth)
                top = top.coerceIn(0, sensorRect.height() - cropHeight)

                // After the clamps above, left+cropWidth already lies between cropWidth and the
                // sensor width, so these bounds hold by construction.
                val right = (left + cropWidth).coerceIn(cropWidth, sensorRect.width())
                val bottom = (top + cropHeight).coerceIn(cropHeight, sensorRect.height())

                // 创建裁剪区域矩形
                val cropRegion = Rect(left, top, right, bottom)

                // The repeating request is resubmitted only when captureSession is non-null;
                // otherwise the crop stays in the builder.
                previewRequestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, cropRegion)
                captureSession?.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)

                log("缩放应用：当前倍数=${String.format("%.1f", currentScale)}x")
            } catch (e: Exception) {
                log("缩放应用失败：${e.stackTraceToString()}", "error")
            }
        }
    }

    /** 检查动态权限（缺失时向 Activity 申请） */
    private fun checkAllPermissions() {
        // Only CAMERA is requested here; startRecording checks RECORD_AUDIO separately.
        val requiredPermissions = listOf(
            android.Manifest.permission.CAMERA
        ).filter {
            ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        if (requiredPermissions.isNotEmpty()) {
            // With a non-Activity context nothing is requested, and the method returns without
            // reporting anything.
            if (context is Activity) {
                ActivityCompat.requestPermissions(
                    context,
                    requiredPermissions.toTypedArray(),
                    PERMISSION_REQUEST_ALL
                )
            }
        }
    }

    /** 权限授予后调用 */
    public fun onPermissionGranted() {
        // Runs on the camera thread, so it does nothing until surfaceCreated has started that
        // thread. The surface check avoids opening the camera before a preview target exists.
        backgroundHandler?.post {
            if (cameraDevice == null && previewView.holder.surface.isValid) {
                openCamera(currentFacing)
            }
        }
    }

    /** 开启屏幕方向监听（适配旋转） */
    private fun startOrientationListener() {
        // Example: a reading of 90 degrees maps to index 3 and 270 to index 1. Readings of
        // 315-359, 0-44 and -1 (orientation unknown) all fall to 0.
        orientationListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // 转换为 0-3 旋转标记（0=竖屏，1=横屏，2=反向竖屏，3=反向横屏）
                val newRotation = when (orientation) {
                    in 45..134 -> 3
                    in 135..224 -> 2
                    in 225..314 -> 1
                    else -> 0
                }

                // Changes during a rebuild are ignored. Otherwise the rotation is updated on the
                // camera thread without rebuilding the session, so the new previewRotation reaches
                // JPEG_ORIENTATION at the next rebuild.
                if (newRotation != currentScreenRotation && !isSessionReconstructing) {
                    backgroundHandler?.post {
                        currentScreenRotation = newRotation
                        updatePreviewRotationAndMirror() // 更新预览旋转角度

                        // The container size is reset from the last surface size before the ratio
                        // is recomputed.
                        currentContainerWidth = currentSurfaceWidth
                        currentContainerHeight = currentSurfaceHeight
                        updateScreenAspectRatio() // 更新屏幕比例
                    }
                }
            }
        }
        // On devices without a usable sensor, the listener is created but not enabled.
        if (orientationListener?.canDetectOrientation() == true) {
            orientationListener?.enable()
        }
    }

    /** 停止屏幕方向监听 */
    private fun stopOrientationListener() {
        orientationListener?.disable()
    }

    /** 计算预览旋转角度（适配屏幕/传感器方向） */
    private fun updatePreviewRotationAndMirror() {
        // Converts the 0-3 rotation index to degrees.
        val screenDegrees = when (currentScreenRotation) {
            1 -> 90
            2 -> 180
            3 -> 270
            else -> 0
        }

        // Back lens example: sensor 90 at index 1 (90°) gives (90-90+360)%360 = 0, and at index 0
        // it gives 90.
        previewRotation = (sensorOrientation - screenDegrees + 360) % 360
        isFrontMirror = currentFacing == CameraCharacteristics.LENS_FACING_FRONT
        if (isFrontMirror) {
            // The front lens adds the angles instead: sensor 270 at index 1 gives (270+90)%360 =
            // 0.
            previewRotation = (sensorOrientation + screenDegrees) % 360
        }
        log("更新预览旋转：传感器=$sensorOrientation°, 屏幕旋转=$screenDegrees°, 结果=$previewRotation°")
    }

    /** 调整 SurfaceView 尺寸（适配相机尺寸与容器比例） */
    fun adjustSurfaceViewSize() {
        // Public, and reached from the camera thread in this class; it returns early while the
        // container size is unknown.
        if (currentContainerWidth == 0 || currentContainerHeight == 0) {
            return
        }
        // The flag is tested and set inside one synchronized block, so two concurrent calls cannot
        // both pass; the second one logs and returns.
        synchronized(this) {
            if (isSizeCalculating) {
                log("尺寸计算中，跳过本次调整")
                return
            }
            isSizeCalculating = true
        }

        try {
            // Layout changes must happen on the UI thread, so the calculation runs in
            // previewView.post, and its finally clears the flag.
            previewView.post {
                try {
                    val cameraWidth = optimalSize.width
                    val cameraHeight = optimalSize.height

                    // 传感器横置时宽高互换
                    val cameraAspect = when (sensorOrientation) {
                        90, 270 -> cameraHeight.toFloat() / cameraWidth
                        else -> cameraWidth.toFloat() / cameraHeight
                    }

                    // Example: a 1080x2400 container with aspect 0.5625 gives scaledWidth 1350,
                    // which is at least 1080, so the view becomes 1350x2400 with leftMargin -135,
                    // centred with 135 px cut off each side.
                    val containerWidth = currentContainerWidth
                    val containerHeight = currentContainerHeight
                    // 按容器高度铺满时所需的宽度
                    val scaledWidth = Math.round(containerHeight * cameraAspect)

                    var targetWidth = 0
                    var targetHeight = 0
                    var leftMargin = 0
                    var topMargin = 0

                    // Either branch makes the view at least as large as the container in both
                    // directions, so the preview fills it and is cropped. In the second branch
                    // targetHeight is at least containerHeight, so topMargin ends up 0.
                    if (scaledWidth >= containerWidth) {
                        targetWidth = scaledWidth
                        targetHeight = containerHeight
                        leftMargin = (containerWidth - scaledWidth) / 2
                        topMargin = 0
                    } else {
                        targetWidth = containerWidth
                        targetHeight = Math.round(containerWidth / cameraAspect)
                        leftMargin = 0
                        topMargin = maxOf(0, (containerHeight - targetHeight) / 2)
                    }

                    // setFixedSize sets the surface buffer to the camera output size, independent
                    // of the on-screen view size set below.
                    previewView.holder.setFixedSize(cameraWidth, cameraHeight)

                    // FrameLayout children get FrameLayout.LayoutParams, which extends
                    // MarginLayoutParams, so this cast matches how the view was added.
                    val lp = previewView.layoutParams as ViewGroup.MarginLayoutParams
                    lp.width = targetWidth
                    lp.height = targetHeight
                    lp.leftMargin = leftMargin
                    lp.topMargin = topMargin
                    previewView.layoutParams = lp

                    log("预览适配完成：相机尺寸=${cameraWidth}x${cameraHeight}")
                } finally {
                    synchronized(this) { isSizeCalculating = false }
                }
            }
        } catch (e: Exception) {
            // This catch covers only the post call itself. Failures inside the posted block are
            // not caught here; that block only resets the flag in its finally.
            log("调整预览尺寸异常：${e.message}", "error")
            synchronized(this) { isSizeCalculating = false }
        }
    }

    /** 打开相机（适配指定摄像头方向） */
    private fun openCamera(targetFacing: Int = -1) {
        // Any exception is logged, and the camera then stays closed.
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: run {
                log("无法获取 CameraManager", "error")
                return
            }

            // cameraIds is refreshed here, so switchToNextCamera and getCameraCount see the
            // current list.
            cameraIds = cameraManager.cameraIdList
            // With targetFacing ≥ 0, the first id whose LENS_FACING matches is taken. With the
            // default -1, the stored index is used if it is still in range.
            cameraId = when {
                targetFacing >= 0 -> {
                    cameraIds.firstOrNull { id ->
                        val characteristics = cameraManager.getCameraCharacteristics(id)
                        characteristics.get(CameraCharacteristics.LENS_FACING)?.let { it == targetFacing } == true
                    }
                }
                currentCameraIndex in cameraIds.indices -> cameraIds[currentCameraIndex]
                else -> null
            }

            // If nothing matched, the first id is used and the index is reset, so a device without
            // the requested lens still opens some camera.
            if (cameraId == null && cameraIds.isNotEmpty()) {
                cameraId = cameraIds[0]
                currentCameraIndex = 0
            }

            cameraId?.let { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val sensorOrientationValue = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                
                // 先将值赋给成员变量
                sensorOrientation = sensorOrientationValue

                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // Without a stream configuration map, the method returns before openCamera is
                // called; no device opens and only a fallback optimalSize is recorded.
                if (map == null) {
                    log("相机不支持流配置，使用保底尺寸", "error")
                    optimalSize = Size(320, 568)
                    return
                }

                // 保存传感器活动区域
                sensorActiveRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: run {
                    // Used only when the camera does not report an active array size.
                    log("获取传感器区域失败，使用默认区域")
                    Rect(0, 0, 4000, 3000)
                }

                // 获取最大缩放比例
                maxScale = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.coerceIn(2.0f, 20.0f) ?: 10f
                // The stored value was clamped to 2..20, so a reported 1.0 becomes 2.0 and a
                // reported 40.0 becomes 20.0.
                log("相机支持最大缩放倍数：${String.format("%.1f", maxScale)}x")

                // 预览尺寸选择（适配屏幕比例）
                availableResolutions = map.getOutputSizes(SurfaceHolder::class.java)?.filterNotNull() ?: emptyList()
                // The preview size is picked from the same list that setResolution validates
                // against, using the container size current at this moment.
                optimalSize = selectOptimalSizeForPreview(availableResolutions)

                // 录制尺寸选择
                optimalRecordSize = selectOptimalRecordSize(map.getOutputSizes(MediaRecorder::class.java)?.filterNotNull() ?: emptyList())

                // 闪光灯支持
                supportedFlashModes.clear()
                // Flash names are all or nothing: any camera that reports a flash unit gets all
                // four names.
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    supportedFlashModes.addAll(listOf("off", "on", "auto", "torch"))
                }

                // FPS 范围获取
                availableFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    ?.map { IntRange(it.lower, it.upper) } ?: emptyList()
                // A camera with no reported ranges gets 30-30, so setFpsRange and
                // getAvailableFpsRanges still have one entry.
                if (availableFpsRanges.isEmpty()) {
                    availableFpsRanges = listOf(IntRange(30, 30))
                }

                // 最后调用updatePreviewRotationAndMirror，此时sensorOrientation已赋值
                updatePreviewRotationAndMirror()

                log("选中的最优尺寸：${optimalSize.width}x${optimalSize.height}，传感器朝向=${sensorOrientationValue}°")
                log("可用分辨率数量：${availableResolutions.size}, 可用 FPS 范围数量：${availableFpsRanges.size}")
                log("支持的闪光灯模式：${supportedFlashModes.joinToString(", ")}")
                log("当前屏幕旋转：$currentScreenRotation, 预览旋转：$previewRotation°")

                // All derived state is set before the device opens, so the rebuild that onOpened
                // posts sees the new sizes, flash names and rotation. Callbacks arrive on
                // backgroundHandler.
                cameraManager.openCamera(id, cameraStateCallback, backgroundHandler)
            } ?: log("未找到目标相机", "error")
        } catch (e: Exception) {
            log("打开相机异常：${e.stackTraceToString()}", "error")
        }
    }

    /** 预览尺寸选择（竖屏优化/适配屏幕比例） */
    private fun selectOptimalSizeForPreview(supportedSizes: List<Size>): Size {
        // Also used as the fallback when the list is empty.
        if (supportedSizes.isEmpty()) {
            log("无支持的尺寸，使用保底尺寸")
            return Size(320, 568)
        }

        // Square and landscape containers take the non-portrait path.
        val isPortrait = currentContainerHeight > currentContainerWidth
        val targetRatio = if (isPortrait) {
            currentContainerHeight.toFloat() / currentContainerWidth
        } else {
            currentContainerWidth.toFloat() / currentContainerHeight
        }

        log("屏幕方向：${if (isPortrait) "竖屏" else "横屏"}，目标比例=${String.format("%.4f", targetRatio)}")

        // 优先匹配竖屏比例
        if (isPortrait) {
            // On a 90 or 270 sensor the buffers are landscape, so portrait candidates are the
            // sizes wider than tall, and their width is the side that runs across the screen.
            val portraitSizes = if (sensorOrientation == 90 || sensorOrientation == 270) {
                supportedSizes.filter { it.width > it.height }
            } else {
                supportedSizes.filter { it.height > it.width }
            }
            val sizesForScale = portraitSizes.filter { size ->
                val sensorValueToCompare = if (sensorOrientation == 90 || sensorOrientation == 270) {
                    size.width
                } else {
                    size.height
                }
                // Each candidate must cover the container width: for a 1080-wide container,
                // 1920x1080 passes and 1280x720 does not.
                sensorValueToCompare >= currentContainerWidth
            }

            if (sizesForScale.isNotEmpty()) {
                // The candidate whose pixel count is nearest 2,500,000 wins. 1920x1080 (2,073,600)
                // is 426,400 away, while 2560x1440 (3,686,400) is 1,186,400 away.
                val optimal = sizesForScale.minByOrNull { Math.abs(it.width * it.height - 2500000) } ?: sizesForScale.first()
                log("竖屏优化选择尺寸：选中尺寸=${optimal.width}x${optimal.height}")
                return optimal
            }
        }

        // 适中尺寸选择
        val moderateSizes = supportedSizes.filter {
            val pixels = it.width * it.height
            // The band runs from 307,200 to 2,073,600 pixels inclusive; within it, the size
            // nearest 2,500,000 is the one with the most pixels.
            pixels in 640*480..1920*1080
        }
        // If no size falls in the band, the largest size by pixel count is returned.
        if (moderateSizes.isNotEmpty()) {
            val optimal = moderateSizes.minByOrNull { Math.abs(it.width * it.height - 2500000) } ?: moderateSizes.first()
            log("适中尺寸选择：选中尺寸=${optimal.width}x${optimal.height}")
            return optimal
        }

        // 保底选择：最大尺寸
        return supportedSizes.maxByOrNull { it.width * it.height } ?: Size(1080, 1920)
    }

    /** 录制尺寸选择（接近 2.5M 像素量） */
    private fun selectOptimalRecordSize(supportedSizes: List<Size>): Size? {
        // A null result disables recording through startRecording's optimalRecordSize check.
        if (supportedSizes.isEmpty()) {
            log("无支持的录制尺寸")
            return null
        }

        // 目标像素量约 2.5M
        val targetPixels = 2500000
        // 16/9 is about 1.778, and sizes within ±0.1 count as matching: 1920x1080 does, while
        // 1440x1080 (1.333) does not.
        val targetRatio = 16f / 9f // 16:9 比例

        // 优先匹配16:9比例且接近目标像素量的尺寸
        val ratioSizes = supportedSizes.filter { size ->
            val ratio = size.width.toFloat() / size.height
            Math.abs(ratio - targetRatio) <= 0.1f
        }
        if (ratioSizes.isNotEmpty()) {
            // Among matching sizes, the one with the pixel count nearest 2,500,000 wins, as in
            // preview selection.
            val optimal = ratioSizes.minByOrNull { Math.abs(it.width * it.height - targetPixels) } ?: ratioSizes.first()
            log("为录像选择尺寸：选中尺寸=${optimal.width}x${optimal.height}")
            return optimal
        }

        // 没有匹配比例则选择最接近目标像素量的尺寸
        val closestSize = supportedSizes.minByOrNull { Math.abs(it.width * it.height - targetPixels) }
                        ?: supportedSizes.maxByOrNull { it.width * it.height } // 极端保底选最大尺寸
        log("为录像选择最接近 2.5K 像素的尺寸：${closestSize?.width}x${closestSize?.height}")
        return closestSize
    }

    /** 在预览请求中更新 FPS */
    private fun updateFpsInPreviewRequest() {
        // Does nothing while no builder exists; safeRecreatePreviewSession calls it after building
        // one.
        if (previewRequestBuilder == null) return
        try {
            // CONTROL_AE_TARGET_FPS_RANGE takes an android.util.Range, so the IntRange ends become
            // its lower and upper values.
            val fpsRange = Range(currentFpsRange.first, currentFpsRange.last)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
            log("FPS 范围已更新到预览请求：${currentFpsRange.first}-${currentFpsRange.last}")
        } catch (e: Exception) {
            log("更新 FPS 失败：${e.message}", "error")
        }
    }

    /** 在预览请求中更新闪光灯模式 */
    private fun updateFlashModeInPreviewRequest() {
        if (previewRequestBuilder == null) {
            log("updateFlashModeInPreviewRequest: previewRequestBuilder 为 null", "error")
            return
        }
        
        try {
            // "on" and "torch" both map to TORCH, so the light stays lit; "auto" and "off" both
            // map to OFF.
            val flashModeValue = when (flashMode) {
                "on", "torch" -> CaptureRequest.FLASH_MODE_TORCH
                else -> CaptureRequest.FLASH_MODE_OFF
            }
            
            previewRequestBuilder?.set(CaptureRequest.FLASH_MODE, flashModeValue)
            
            val appliedModeStr = when (flashMode) {
                "on", "torch" -> "TORCH 常亮"
                else -> "OFF"
            }
            
            log("闪光灯模式已更新到预览请求：输入=$flashMode, 实际使用=$appliedModeStr, FlashMode 值=$flashModeValue", "info")
            
            // Resubmits the repeating request when a session exists, so a flash change applies at
            // once. During a rebuild the session is null, and the value in the builder is used
            // when the new session starts.
            if (captureSession != null) {
                captureSession?.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)
            }
            log("闪光灯设置已提交到捕获会话", "info")
        } catch (e: Exception) {
            log("更新闪光灯模式失败：${e.message}", "error")
        }
    }

    /** 安全重建预览会话（避免闪退/防抖） */
    private fun safeRecreatePreviewSession() {
        // Calls made while a rebuild is underway are dropped, not queued. The flag stays true
        // until onConfigured, onConfigureFailed or an exception clears it.
        if (isSessionReconstructing || cameraDevice == null) return
        isSessionReconstructing = true

        try {
            // The old session is closed and the builder discarded first, so the setters and zoom
            // code see null builders and sessions until the new ones exist.
            captureSession?.close()
            captureSession = null
            previewRequestBuilder = null

            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val previewSurface = previewView.holder.surface
            // An invalid surface aborts without creating a session; the next surfaceChanged or
            // onOpened triggers another attempt.
            if (!previewSurface.isValid) {
                log("Surface 无效", "error")
                isSessionReconstructing = false
                return
            }

            // 添加所有目标
            previewRequestBuilder?.addTarget(previewSurface)
            
            // 设置基本参数
            previewRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            // Uses previewRotation from the last updatePreviewRotationAndMirror call.
            previewRequestBuilder?.set(CaptureRequest.JPEG_ORIENTATION, previewRotation)

            // 设置 FPS（在请求构建前）
            updateFpsInPreviewRequest()
            
            // 设置闪光灯模式（在请求构建前）
            updateFlashModeInPreviewRequest()

            // Zoom is reapplied only above 1x, which carries the current pinch scale into the new
            // session.
            if (currentScale > 1.0f && sensorActiveRect != null) {
                applyZoom()
            }

            // 设置ImageReader（如果需要）
                val targets = mutableListOf(previewSurface)
                // The ImageReader surface joins the session only while a snapshot is pending; the
                // preview request built here targets just the preview surface.
                if (isTakingScreenshot && imageReader != null) {
                targets.add(imageReader!!.surface)
                }

            // 创建会话
            cameraDevice!!.createCaptureSession(
                targets,
                object : CameraCaptureSession.StateCallback() {
                    // The first repeating request is built from the builder at configure time, so
                    // crop, flash or FPS values set in the meantime are included. The lock is
                    // released only after the request is submitted.
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        session.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)
                        log("预览会话重建成功")
                        isSessionReconstructing = false
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        log("会话配置失败，重试", "error")
                        session.close()
                        isSessionReconstructing = false
                        // The lock is released before the retry is scheduled; otherwise the retry
                        // would return at once. The retry runs 500 ms later on the camera thread.
                        backgroundHandler?.postDelayed({ safeRecreatePreviewSession() }, 500)
                    }
                },
                backgroundHandler
            )
        } catch (e: Exception) {
            log("重建会话异常：${e.stackTraceToString()}", "error")
            captureSession?.close()
            captureSession = null
            isSessionReconstructing = false
        }
    }

    /** 释放相机资源（会话/设备/缩放状态） */
    private fun releaseCameraResources() {
        // The lock is held only during this synchronous close and is cleared in finally, so
        // callers can reopen the camera straight away.
        isSessionReconstructing = true
        try {
            captureSession?.close()
            captureSession = null

            cameraDevice?.close()
            cameraDevice = null
            previewRequestBuilder = null

            // 重置缩放状态
            currentScale = 1.0f
            // Zoom resets to 1x and centre focus, because the next camera may have a different
            // active array and zoom limit.
            lastScaleFocusX = 0.5f
            lastScaleFocusY = 0.5f
        } catch (e: Exception) {
            log("释放资源异常：${e.stackTraceToString()}", "error")
        } finally {
            isSessionReconstructing = false
        }
    }

    /** 释放所有资源（方向监听/后台线程） */
    public fun releaseAllResources() {
        // The nested releaseCameraResources clears the flag in its own finally, and the outer
        // finally clears it again whatever happens.
        isSessionReconstructing = true
        try {
            releaseCameraResources()
            stopBackgroundThread()
            stopOrientationListener()
        } catch (e: Exception) {
            log("释放所有资源异常：${e.stackTraceToString()}", "error")
        } finally {
            isSessionReconstructing = false
        }
    }

    /** 启动后台线程 */
    private fun startBackgroundThread() {
        // An existing thread is reused, so a second call does not start another one.
        if (backgroundThread == null) {
            backgroundThread = HandlerThread("CameraPreviewBackground").apply {
                // A java.lang.Thread priority on its 1-10 scale, one below the normal 5.
                priority = 4
                start()
                // The handler is bound to this thread's looper, and HandlerThread.getLooper waits
                // until the started thread has prepared it.
                backgroundHandler = Handler(looper)
            }
        }
    }

    /** 停止后台线程 */
    private fun stopBackgroundThread() {
        try {
            // quitSafely lets messages that are already due run, then ends the loop. join waits at
            // most 2000 ms, and the references are cleared in finally even if the thread is still
            // finishing.
            backgroundThread?.quitSafely()
            backgroundThread?.join(2000)
        } catch (e: InterruptedException) {
            log("停止线程异常：${e.stackTraceToString()}", "error")
        } finally {
            backgroundThread = null
            backgroundHandler = null
        }
    }

    /** 切换到下一个摄像头 */
    public fun switchToNextCamera(): Boolean {
        // Requires an open camera and a known id list.
        if (isSessionReconstructing || cameraDevice == null || cameraIds.isEmpty()) {
            log("相机切换失败：当前状态不允许", "error")
            return false
        }

        // 切换时重置缩放
        currentScale = 1.0f
        lastScaleFocusX = 0.5f
        lastScaleFocusY = 0.5f

        // An active recording is stopped and discarded before the camera closes, because its
        // session targets the recorder surface.
        val wasRecording = isRecording
        if (wasRecording) {
            try {
                mediaRecorder?.stop()
                mediaRecorder?.release()
                mediaRecorder = null
                isRecording = false
            } catch (e: Exception) {
                log("停止录制时出错：${e.message}", "error")
            }
        }

        releaseCameraResources()

        // Only back and front alternate; any facing other than back switches to back.
        val targetFacing = if (currentFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }

        var targetCameraId: String? = null
        // The CameraManager is looked up for each id, and an id whose characteristics fail is
        // skipped.
        for (id in cameraIds) {
            try {
                val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                val characteristics = cameraManager?.getCameraCharacteristics(id)
                if (characteristics?.get(CameraCharacteristics.LENS_FACING) == targetFacing) {
                    targetCameraId = id
                    break
                }
            } catch (e: Exception) {
                log("获取摄像头 $id 信息失败：${e.message}", "error")
            }
        }

        if (targetCameraId != null) {
            currentCameraIndex = cameraIds.indexOf(targetCameraId)
            currentFacing = targetFacing
            isFrontMirror = targetFacing == CameraCharacteristics.LENS_FACING_FRONT
            log("切换到${if (targetFacing == CameraCharacteristics.LENS_FACING_FRONT) "前置" else "后置"}摄像头 (索引=$currentCameraIndex)")
        } else {
            log("未找到目标摄像头，使用默认切换逻辑", "warn")
            // Used when no camera has the target facing: the index steps to the next one modulo
            // the count (index 1 of 2 wraps to 0), and that camera's facing is read.
            currentCameraIndex = (currentCameraIndex + 1) % cameraIds.size

            try {
                val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                if (cameraManager != null) {
                    val characteristics = cameraManager.getCameraCharacteristics(cameraIds[currentCameraIndex])
                    currentFacing = characteristics.get(CameraCharacteristics.LENS_FACING) ?: CameraCharacteristics.LENS_FACING_BACK
                    isFrontMirror = currentFacing == CameraCharacteristics.LENS_FACING_FRONT
                }
            } catch (e: Exception) {
                log("获取相机方向信息失败：${e.message}", "error")
            }
        }

        // openCamera receives the new facing, so it searches by facing rather than by the stored
        // index.
        if (previewView.holder.surface.isValid) {
            openCamera(currentFacing)
            // 录制期间切换摄像头后重新启动录制
            if (wasRecording) {
                // Recording restarts 500 ms later on the camera thread, giving the new camera time
                // to open; startRecording returns false if it has not.
                backgroundHandler?.postDelayed({
                    startRecording()
                }, 500)
            }
            return true
        }

        // Returns false when the surface is gone; the camera is then closed, but the new facing
        // and index are kept for the next openCamera.
        return false
    }

    /** 启动录制 */
    public fun startRecording(): Boolean {
        // Refuses while already recording, while no camera is open, or during a rebuild.
        if (isRecording || cameraDevice == null || isSessionReconstructing) {
            log("录制失败：状态不允许", "error")
            return false
        }

        if (optimalRecordSize == null) {
            log("录制失败：无可用录制尺寸", "error")
            return false
        }

        // The audio permission is required here even though createRecordingSession carries on when
        // the microphone source fails.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            log("录制失败：无录音权限", "error")
            return false
        }

        return try {
            // 释放旧的 MediaRecorder 实例
            mediaRecorder?.let {
                // An old recorder is stopped and released. stop throws if that recorder never
                // started; the exception is logged and ignored.
                try { it.stop() } catch (e: Exception) { log("强制停止旧 Recorder：${e.message}") }
                it.release()
                mediaRecorder = null
            }
            videoPfd?.close()
            videoPfd = null

            // 创建录制会话
            createRecordingSession()
            // true means a recorder was prepared and a session was requested; isRecording turns
            // true only later, in onConfigured.
            true
        } catch (e: Exception) {
            log("录制启动失败：${e.stackTraceToString()}", "error")
            false
        }
    }

    /** 创建录制会话（绑定 Surface/配置 Recorder） */
    private fun createRecordingSession() {
        try {
            // 实例化 Recorder
            val recorder = MediaRecorder()
            // MediaRecorder setters must follow its state order: sources first, then output
            // format, then encoders, size, rate, output file and finally prepare.
            try {
                recorder.apply {
                    // 尝试使用麦克风，失败则忽略音频
                    try {
                        // If the microphone source fails, recording continues with video only; the
                        // later audio encoder call still runs inside the same try.
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                    } catch (e: Exception) {
                        log("警告：麦克风不可用：${e.message}", "warn")
                    }

                    setVideoSource(MediaRecorder.VideoSource.SURFACE)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setVideoSize(optimalRecordSize!!.width, optimalRecordSize!!.height)
                    // The frame rate is the upper end of currentFpsRange, for example 30 for
                    // 15-30.
                    setVideoFrameRate(currentFpsRange.last) // 最大 FPS
                    // 4 * 1024 * 1024 = 4,194,304 bits per second.
                    setVideoEncodingBitRate(4 * 1024 * 1024) // 4Mbps 码率
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

                    // 创建视频文件
                    videoPfd = createVideoFile()
                    if (videoPfd == null || !videoPfd!!.fileDescriptor.valid()) {
                        log("录制失败：文件描述符无效", "error")
                        videoPfd?.close()
                        videoPfd = null
                        // The catch below releases the recorder, and no capture session is
                        // created.
                        throw IOException("录制文件无法创建")
                    }
                    setOutputFile(videoPfd!!.fileDescriptor)

                    // The hint is written into the MP4 metadata; the encoded pixels are not
                    // rotated.
                    setOrientationHint(calculateVideoRotation())
                    // 0 means no limit on duration or file size.
                    setMaxDuration(0)
                    setMaxFileSize(0)
                    prepare()
                }
            } catch (e: Exception) {
                // 初始化失败时提前释放无效 Recorder
                log("Recorder 初始化失败：${e.stackTraceToString()}", "error")
                // The recorder is released and the descriptor closed before rethrowing, so a
                // failed setup leaves neither open.
                recorder.release()
                videoPfd?.close()
                videoPfd = null
                throw e
            }

            // 重建捕获会话（绑定预览 + 录制 Surface）
            captureSession?.close()
            captureSession = null

            // recorder.surface is available only after prepare() with VideoSource.SURFACE, which
            // is why the session is built afterwards.
            val recorderSurface = recorder.surface
            if (!recorderSurface.isValid) {
                throw IOException("录制 Surface 无效")
            }

            // The builder is replaced with a TEMPLATE_RECORD request that targets both the preview
            // and recorder surfaces, so each frame feeds the screen and the file. Zoom, flash and
            // FPS are not set on this builder.
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            previewRequestBuilder?.addTarget(previewView.holder.surface)
            previewRequestBuilder?.addTarget(recorderSurface)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)

            // The same snapped angle as the orientation hint is also set as JPEG_ORIENTATION on
            // the request.
            val videoRotation = calculateVideoRotation()
            previewRequestBuilder?.set(CaptureRequest.JPEG_ORIENTATION, videoRotation)

            // 创建录制会话
            cameraDevice!!.createCaptureSession(
                listOf(previewView.holder.surface, recorderSurface),
                object : CameraCaptureSession.StateCallback() {
                    // recorder.start() runs only after the repeating request is flowing;
                    // mediaRecorder and isRecording are set only when it succeeds.
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        try {
                            session.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)
                            recorder.start()
                            mediaRecorder = recorder
                            isRecording = true
                            log("录制启动成功")
                        } catch (e: Exception) {
                            // On failure the recorder and session are released, and no session
                            // remains until a later rebuild or reopen.
                            log("start() 失败：${e.stackTraceToString()}", "error")
                            recorder.release()
                            session.close()
                            captureSession = null
                        }
                    }

                    // Releases the recorder; by this point startRecording has already returned
                    // true.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        log("录制会话配置失败", "error")
                        recorder.release()
                        session.close()
                    }
                },
                backgroundHandler
            )
        } catch (e: Exception) {
            log("创建录制会话失败：${e.stackTraceToString()}", "error")
            // startRecording answers false for a recording that could not be set up.
            throw e
        }
    }

    /** 创建视频文件描述符 */
    private fun createVideoFile(): ParcelFileDescriptor? {
        return try {
            // The name is VID_, then the current time in the given pattern, then .mp4.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
            val fileName = "VID_${timeStamp}.mp4"
            // This is the app-specific external Movies directory; getExternalFilesDir returns null
            // when that storage is unavailable, which becomes the IOException below.
            val videoDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                ?: throw IOException("无法获取外部存储目录")
            
            if (!videoDir.exists()) {
                videoDir.mkdirs()
            }
            
            val videoFile = File(videoDir, fileName)
            // Stored before the descriptor opens, so stopRecording later returns this path.
            videoOutputFile = videoFile // 保存文件对象
            videoUri = Uri.fromFile(videoFile)
            
            val descriptor = ParcelFileDescriptor.open(
                videoFile,
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
            )
            
            if (!descriptor.fileDescriptor.valid()) {
                log("创建的文件描述符无效", "error")
                descriptor.close()
                return null
            }
            
            log("创建视频文件成功：${videoFile.absolutePath}")
            descriptor
        } catch (e: SecurityException) {
            log("创建视频文件失败，权限不足：${e.message}", "error")
            null
        } catch (e: Exception) {
            log("创建视频文件失败：${e.message}", "error")
            null
        }
    }

    /** 计算视频旋转角度（适配传感器/屏幕） */
    private fun calculateVideoRotation(): Int {
        // The sensor and screen angles combine as for the preview (previewRotation, from the 0-3
        // rotation index in degrees), then snap to a multiple of 90 so setOrientationHint gets
        // 0/90/180/270. Back sensor 90 at index 1 (90°) gives 0.
        val rawRotation = previewRotation
        val videoRotation = when (rawRotation) {
            in 45..134 -> 90
            in 135..224 -> 180
            in 225..314 -> 270
            else -> 0
        }
    
        // The log multiplies the 0-3 index by 90 to show the screen rotation in degrees.
        log("录像角度：传感器方向=$sensorOrientation°，屏幕旋转=${currentScreenRotation * 90}° → $rawRotation° → 合法角度=$videoRotation°")
        return videoRotation
    }

    /** 停止录制 */
    @Throws(IOException::class)
    public fun stopRecording(): String? {
        // Returns null unless a recorder actually started.
        if (!isRecording || mediaRecorder == null) {
            log("停止失败：未在录制", "error")
            return null
        }

        try {
            // stop throws when no valid data was recorded, for example right after start; the
            // finally still releases the recorder and descriptor.
            mediaRecorder?.stop()
            log("录制停止成功")
        } catch (e: Exception) {
            log("stop() 失败：${e.stackTraceToString()}", "error")
        } finally {
            mediaRecorder?.release()
            mediaRecorder = null
            isRecording = false

            videoPfd?.close()
            videoPfd = null

            // 重建预览会话
            releaseCameraResources()
            // The recording session is discarded by closing the camera and reopening it, so
            // onOpened builds a fresh preview session.
            if (previewView.holder.surface.isValid) {
                openCamera(currentFacing)
            }
        }

        // 返回文件路径
        return videoOutputFile?.absolutePath
    }

    /** 启动截图（重建会话添加 ImageReader） */
    private fun takeScreenshot() {
        // Requires a configured session; otherwise the callback stored by takePicture is not
        // called for this request.
        if (cameraDevice == null || captureSession == null) {
            log("相机未准备好，无法截图", "error")
            return
        }
        // The reader and the flag are set before the rebuild so the ImageReader surface is
        // included in the new session.
        setupImageReader()
        isTakingScreenshot = true
        recreatePreviewSessionWithImageReader()
    }

    /** 初始化 ImageReader（快照输出） */
    private fun setupImageReader() {
        // Any earlier reader is closed first. The new one uses optimalSize in YUV_420_888 and
        // holds at most 2 images at a time.
        imageReader?.close()

        // 创建ImageReader
        imageReader = ImageReader.newInstance(
            optimalSize.width,
            optimalSize.height,
            ImageFormat.YUV_420_888,
            2
        )

        // 初始化监听器
        imageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
            // 按间隔处理最新帧，截图请求时生成快照
            val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
            // acquireLatestImage drops older queued frames, and each acquired image is closed in
            // finally, so the reader keeps buffers free for the next frames.
            try {
                val now = System.currentTimeMillis()
                // Example: a frame arriving 1000 ms after the last accepted one is skipped; the
                // first frame at least 3000 ms after it is processed.
                if (now - lastFrameProcessTime >= FRAME_PROCESS_INTERVAL) {
                    if (isTakingScreenshot) {
                        processScreenshot(image)
                        isTakingScreenshot = false
                    }
                    lastFrameProcessTime = now
                }
            } finally {
                image.close()
            }
        }
        
        // Callbacks run on the camera thread, so snapshot conversion and JPEG work happen there.
        imageReader?.setOnImageAvailableListener(imageAvailableListener, backgroundHandler)
    }

    /** 重建预览会话（添加 ImageReader Surface） */
    private fun recreatePreviewSessionWithImageReader() {
        // Uses the same lock as safeRecreatePreviewSession and also returns early when a rebuild
        // is running or no camera is open.
        if (isSessionReconstructing || cameraDevice == null) return
        isSessionReconstructing = true

        try {
            // 关闭旧资源
            captureSession?.close()
            captureSession = null
            previewRequestBuilder = null

            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val previewSurface = previewView.holder.surface
            if (!previewSurface.isValid) {
                log("Surface 无效", "error")
                isSessionReconstructing = false
                return
            }

            // 添加预览Surface
            val targetSurfaces = mutableListOf(previewSurface)
            // Unlike safeRecreatePreviewSession, the reader surface is added to both the session
            // and the request targets, so every preview frame also reaches the reader.
            if (isTakingScreenshot && imageReader != null) {
                targetSurfaces.add(imageReader!!.surface)
            }
            previewRequestBuilder?.addTarget(previewSurface)
            if (isTakingScreenshot && imageReader != null) {
                previewRequestBuilder?.addTarget(imageReader!!.surface)
            }

            previewRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            previewRequestBuilder?.set(CaptureRequest.JPEG_ORIENTATION, previewRotation)

            if (currentScale > 1.0f && sensorActiveRect != null) {
                applyZoom()
            }

            // 创建会话
            cameraDevice!!.createCaptureSession(
                targetSurfaces,
                object : CameraCaptureSession.StateCallback() {
                    // The reader keeps receiving frames while this session lives; clearing
                    // isTakingScreenshot stops processing but not delivery.
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        session.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)
                        log("预览会话重建成功")
                        isSessionReconstructing = false
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        log("会话配置失败，重试", "error")
                        session.close()
                        isSessionReconstructing = false
                        // A failure falls back to a plain preview rebuild, which includes the
                        // reader in the session only while isTakingScreenshot is still true.
                        backgroundHandler?.postDelayed({ safeRecreatePreviewSession() }, 500)
                    }
                },
                backgroundHandler
            )
        } catch (e: Exception) {
            log("重建会话异常：${e.stackTraceToString()}", "error")
            captureSession?.close()
            captureSession = null
            isSessionReconstructing = false
        }
    }

    /** 处理截图数据（Image 转 Bitmap/Base64） */
    private fun processScreenshot(image: Image) {
        // A conversion failure is only logged, and the callback is not invoked for it.
        try {
            // 转换Image为Bitmap
            val bitmap = imageToBitmap(image)
            log("图像尺寸：${bitmap.width}x${bitmap.height}")

            // 返回截图
            sendScreenshotCallback(bitmap, null)
        } catch (e: Exception) {
            log("处理截图失败：${e.message}", "error")
        } finally {
            // 重置截图状态
            isTakingScreenshot = false
        }
    }

    /** 发送截图到主线程回调 */
    private fun sendScreenshotCallback(bitmap: Bitmap, error: String?) {
        // 压缩图片为 Base64 字符串（UTS 层接收）
        val baos = ByteArrayOutputStream()
        // The bitmap is compressed again at quality 90, after imageToBitmap has already passed it
        // through JPEG at quality 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos) 
        val imageBytes = baos.toByteArray()
        // The data URI prefix lets the string serve directly as an image source, and NO_WRAP keeps
        // it on one line inside the JSON.
        val base64Data = "data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP)

        // 构建结果
        val result = """
            {
                "image": "$base64Data",
                "rotation": $previewRotation,
                "width": ${bitmap.width},
                "height": ${bitmap.height}${if (error != null) ",\"error\":\"$error\"" else ""}
            }
        """.trimIndent()

        // hybrid/native 回调封装对象
        (context as? Activity)?.runOnUiThread {
            // Delivery happens only with an Activity context, and the callback stays stored for
            // later snapshots.
            screenshotCallback?.invoke(result)
        }
    }

    /** 将 Image 转换为 Bitmap（YUV/其他格式适配） */
    private fun imageToBitmap(image: Image): Bitmap {
        // Converts through NV21 and JPEG, then decodes back into a Bitmap of the image's width and
        // height.
        val planes = image.planes
        val width = image.width
        val height = image.height

        // In YUV_420_888, planes 0, 1 and 2 are Y, U and V.
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        // The array size is the sum of each plane's remaining bytes.
        val nv21 = ByteArray(ySize + uSize + vSize)

        // 按 NV21 格式拷贝像素数据
        yBuffer.get(nv21, 0, ySize)
        // The V buffer is copied before the U buffer, after Y, the order that the NV21 name
        // describes.
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        // YuvImage compresses the whole frame at quality 100, and BitmapFactory decodes the bytes
        // back into a Bitmap.
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, out)

        val imageBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    // 工具方法（供外部判断相机状态）
    fun isBackCamera(): Boolean {
        return currentFacing == CameraCharacteristics.LENS_FACING_BACK
    }
    
    fun isPreviewAvailable(): Boolean {
        // True only when a device is open and a session is configured; it is false during
        // rebuilds, because the session is set to null first.
        return cameraDevice != null && captureSession != null
    }

    // 获取当前缩放比例（供 UTS 层查询）
    public fun getCurrentScale(): Float {
        return currentScale
    }

    // 设置当前缩放比例（供 UTS 层调用）
    public fun setCurrentScale(scale: Float) {
        // Unlike setZoomScale, out-of-range values are clamped rather than rejected: 25 becomes
        // maxScale and 0.5 becomes 1.0.
        currentScale = scale.coerceIn(1.0f, maxScale)
        applyZoom()
    }

    // 获取预览缩放比例信息（用于日志调试）
    public fun getPreviewScaleInfo(): String {
        if (currentContainerWidth == 0 || currentContainerHeight == 0) {
            return "无效的屏幕尺寸"
        }

        // 计算相机处理后的尺寸
        val cameraWidth: Int
        val cameraHeight: Int
        // Rotation indices 0 and 2 keep optimalSize as it is, while 1 and 3 swap width and height.
        when (currentScreenRotation) {
            0, 2 -> {
                // 屏幕为竖屏（0/2）：相机尺寸不变（原宽高直接用）
                cameraWidth = optimalSize.width
                cameraHeight = optimalSize.height
            }
            else -> {
                // 屏幕为横屏（1/3）：相机尺寸需"转置"（宽高互换）
                cameraWidth = optimalSize.height
                cameraHeight = optimalSize.width
            }
        }
    
        // 计算宽高缩小倍数
        val scaleX = cameraWidth.toFloat() / currentContainerWidth
        val scaleY = cameraHeight.toFloat() / currentContainerHeight
        val screenWidth = currentContainerWidth
        val screenHeight = currentContainerHeight
        
        return "相机尺寸：${cameraWidth}x${cameraHeight}, 屏幕尺寸：${screenWidth}x${screenHeight}, 宽度缩小倍数：${String.format("%.2f", scaleX)}, 高度缩小倍数：${String.format("%.2f", scaleY)}"
    }
}
