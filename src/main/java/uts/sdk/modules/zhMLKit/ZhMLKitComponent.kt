package uts.sdk.modules.zhMLKit

import android.Manifest
import android.widget.FrameLayout

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize

import java.io.IOException

import uts.SurfaceView.android.hybrid.CameraRenderer

/**
 * Native camera view. Every script method acts on the module-wide cameraRenderer, so with no view
 * loaded each one does nothing or reports null or failure.
 */
open class ZhMLKitComponent(instance:UniSDKInstance, parent:AbsVContainer<*>,componentData:AbsComponentData<*>) : UTSComponent<FrameLayout>(instance, parent, componentData){
	
	/** The renderer this view loaded; the module-wide one may since belong to another view. */
	private var renderer: CameraRenderer? = null

	override fun NVLoad(): FrameLayout {
		// Needs an attached Android context, or the !! throws. A second loaded component replaces
		// the shared renderer, releasing the camera of the one it replaces.
		cameraRenderer?.releaseAllResources()
		cameraRenderer = CameraRenderer(this.`$androidContext`!!)
		renderer = cameraRenderer
		return cameraRenderer!!.previewContainer
	}
	override fun NVLoaded() {
		this.requestPermission()
	 }
	

	override fun NVLayouted() {
		cameraRenderer?.adjustSurfaceViewSize()
	}

	/**
	 * Nulling after release turns later method calls into no-ops instead of calls on released
	 * resources. Only this view's renderer is released, and the shared one nulled only if it is
	 * this view's.
	 */
	override fun NVUnloaded() {
		renderer?.releaseAllResources()
		if (cameraRenderer === renderer) cameraRenderer = null
	}
override fun NVMeasure(size: UTSSize): UTSSize {
		return size
	}
	override fun NVBeforeLoad() {
	}
	override fun NVBeforeUnload() {
	
	}
override fun created() {
	}
	override fun unmounted() {
	}

	/**
	 * Needs a current uni activity, or the !! throws.
	 */
	@JSMethod(uiThread = false)
	open fun requestPermission() {
		// Grant and denial results are both ignored
		UTSAndroid.requestSystemPermission(
			UTSAndroid.getUniActivity()!!, _uA(
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
			), { _, _ -> }, { _, _ -> 
			}
		)
	}

	@JSMethod(uiThread = false)
	 open fun startRecording(callback: UniJSCallback?) {
		// This is null when no renderer exists, and the payload then carries a null isRecording.
		var result = cameraRenderer?.startRecording()
			var payload = UTSJSONObject().apply {
            set("isRecording", result)
        }.toMap()
        callback?.invoke(payload)	
	}

	@JSMethod(uiThread = false)
	 open fun setFlashMode(mode: String, callback: UniJSCallback?) {
	var result = cameraRenderer?.setFlashMode(mode)
		// A missing renderer and a false result both report code -1.
		if (result != null && result) {
		 callback?.invoke(UTSJSONObject().apply { set("code", 0) }.toMap() )
		} else {
		 callback?.invoke(UTSJSONObject().apply { 
			set("code", -1)
			set("message", "设置闪光灯模式失败")
		  }.toMap() )
		}
	}

	@JSMethod(uiThread = false)
	open fun getAvailableFpsRanges(callback: UniJSCallback?) {
		val fpsRanges = cameraRenderer?.getAvailableFpsRanges()
		if (fpsRanges != null) {
		 callback?.invoke(UTSJSONObject().apply { 
			set("code", 0)
			set("data",  gson.toJson(fpsRanges))
		  }.toMap())
		} else {
		 callback?.invoke(UTSJSONObject().apply { 
			set("code", -1)
			set("message", "获取帧率范围失败")
		  }.toMap())
		}
	}
	@JSMethod(uiThread = false)
	open fun getAvailableResolutions(callback: UniJSCallback?) {
		val resolutions = cameraRenderer?.getAvailableResolutions()
		if (resolutions != null) {
		 callback?.invoke(UTSJSONObject().apply { 
			 set("code", 0)
			 set("data",  gson.toJson(resolutions))
		  }.toMap())
		} else {
		  callback?.invoke(UTSJSONObject().apply {
			 set("code", -1)
			 set("message", "获取分辨率列表失败")
		   }.toMap())
		}
	}
	@JSMethod(uiThread = false)
	 open fun setResolution(width: Number, height: Number) {
			// Number values are truncated, so 1280.7 becomes 1280.
			cameraRenderer?.setResolution(width.toInt(), height.toInt())
	}
	@JSMethod(uiThread = false)
	 open fun setFpsRange(minFps: Number ,maxFps: Number) {
			cameraRenderer?.setFpsRange(minFps.toInt(), maxFps.toInt())
	}
	@JSMethod(uiThread = false)
	@Throws(IOException::class)
	 open fun stopRecording(callback: UniJSCallback?) {
		 val path = cameraRenderer?.stopRecording() 
			var payload = UTSJSONObject().apply {
            set("path", path)
        }.toMap()
		 callback?.invoke(payload)
	}
	@JSMethod(uiThread = false)
	 open fun switchCamera(callback: UniJSCallback?) {
		var isFront =  cameraRenderer?.switchCamera()
			var payload = UTSJSONObject().apply {
            set("isFront", isFront)
        }.toMap()
		 callback?.invoke(payload)	
		
	}
	@JSMethod(uiThread = false)
	 open fun takePhoto(callback: UniJSCallback?) {
		
		// The callback fires asynchronously, once a frame reaches the image reader; "path" holds the JSON with the JPEG data.
		cameraRenderer?.takePicture { photo ->
			
			var payload = UTSJSONObject().apply {
            set("path", photo)
        }.toMap()
        callback?.invoke(payload)
		}

	}
	
	
	@JSMethod(uiThread = false)
	 open fun setZoomScale(scale: Number) {
		cameraRenderer?.setZoomScale(scale.toFloat())
		
	}
	@JSMethod(uiThread = false)
	 open fun isVideoRecording(callback: UniJSCallback?) {
		val isRecording = cameraRenderer?.isVideoRecording()
		// Code 0 answers whether the camera records. Only a missing renderer reports -1.
		if (isRecording != null) {
		 callback?.invoke(UTSJSONObject().apply { 
			set("code", 0)
			set("isRecording", isRecording)
		  }.toMap())
		} else {
		 callback?.invoke(UTSJSONObject().apply { 
			set("code", -1)
			set("message", "获取录像状态失败")
		  }.toMap())
		}
		
	}

}
