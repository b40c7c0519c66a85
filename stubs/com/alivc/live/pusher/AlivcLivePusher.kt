// Stand-in for the Alivc push SDK's pusher (AlivcLivePusher): a plain stand-in camera device (fixed zoom
// and exposure range, frames at the configured resolution) with the SDK's status rules. Pushing sits
// behind the licence check, which never passes here.
package com.alivc.live.pusher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.view.SurfaceView
import com.alivc.live.pusher.AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode
import com.alivc.live.pusher.AlivcLivePushStats.IDLE
import com.alivc.live.pusher.AlivcLivePushStats.INIT
import com.alivc.live.pusher.AlivcLivePushStats.PREVIEWED
import com.alivc.live.pusher.AlivcLivePushStats.PUSHED
import java.io.File

class AlivcLivePusher {
	var currentStatus = IDLE
		private set
	/** The stand-in device's fixed properties. */
	val maxZoom = 8
	fun getSupportedMaxExposure() = 4
	fun getSupportedMinExposure() = -4

	private var infoListener: AlivcLivePushInfoListener? = null
	private var networkListener: AlivcLivePushNetworkListener? = null
	private var preview: SurfaceView? = null
	private var resolution = AlivcResolutionEnum.RESOLUTION_540P
	private var orientation = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT
	private var camera = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
	private var flash = false
	private var autoFocus = true
	private var focus: PointF? = null
	private var zoom = 0
	private var exposure = 0
	private var muted = false
	private var captureVolume = 100
	private var denoise = false
	private val waterMarks = ArrayList<String>()

	private fun need(vararg allowed: AlivcLivePushStats) =
		check(currentStatus in allowed) { "not allowed while the pusher is $currentStatus" }

	fun init(context: Context, config: AlivcLivePushConfig) {
		need(IDLE)
		resolution = config.getResolution()
		orientation = config.previewOrientation
		camera = config.cameraType
		flash = config.flash
		autoFocus = config.autoFocus
		currentStatus = INIT
	}

	fun setLivePushInfoListener(l: AlivcLivePushInfoListener?) { infoListener = l }
	fun setLivePushNetworkListener(l: AlivcLivePushNetworkListener?) { networkListener = l }

	fun startPreview(view: SurfaceView) {
		need(INIT)
		preview = view
		currentStatus = PREVIEWED
		infoListener?.onPreviewStarted(this)
		infoListener?.onFirstFramePreviewed(this)
	}

	fun stopPreview() {
		need(PREVIEWED)
		preview = null
		zoom = 0
		currentStatus = INIT
		infoListener?.onPreviewStopped(this)
	}

	fun startPush(url: String) {
		need(PREVIEWED)
		// The licence stand-in never reports Success, so no stream is ever opened.
		check(AlivcLiveBase.licence == AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeSuccess) {
			"licence check failed (${AlivcLiveBase.licence}): pushing to $url is not allowed"
		}
	}

	/**
	 * Nothing in this stub ever sets PUSHED, so stopPush always throws IllegalStateException here,
	 * whereas the SDK's pusher stops a running stream.
	 */
	fun stopPush() = need(PUSHED)

	fun setPreviewOrientation(o: AlivcPreviewOrientationEnum) { need(INIT, PREVIEWED); orientation = o }
	fun changeResolution(r: AlivcResolutionEnum) { need(INIT, PREVIEWED); resolution = r }
	fun startIntelligentDenoise() { need(INIT, PREVIEWED); denoise = true }
	fun setMute(m: Boolean) { muted = m }

	fun setCaptureVolume(v: Int) {
		require(v >= 0) { "volume $v < 0" }
		captureVolume = v
	}

	fun addWaterMark(path: String, x: Float, y: Float, w: Float) {
		need(INIT, PREVIEWED)
		require(File(path).isFile) { "no watermark image at $path" }
		waterMarks += path
	}

	fun switchCamera() {
		need(PREVIEWED)
		camera = if (camera == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK) AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
			else AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
		zoom = 0
	}

	/** The device zooms no further than maxZoom. */
	fun setZoom(z: Int) { need(PREVIEWED); zoom = z.coerceIn(0, maxZoom) }

	fun setExposure(e: Int) {
		need(PREVIEWED)
		require(e in getSupportedMinExposure()..getSupportedMaxExposure()) { "exposure $e out of range" }
		exposure = e
	}

	fun setFlash(on: Boolean) { need(PREVIEWED); flash = on }
	fun setAutoFocus(on: Boolean) { need(PREVIEWED); autoFocus = on }

	/**
	 * Only stores the point and the flag; no lens is moved, unlike the SDK, which focuses the
	 * camera at that point.
	 */
	fun focusCameraAtAdjustedPoint(x: Float, y: Float, autoFocus: Boolean) {
		need(PREVIEWED)
		focus = PointF(x, y)
		this.autoFocus = autoFocus
	}

	/** Hands [count] preview frames to the listener from a capture thread, [interval] ms apart. */
	fun snapshot(count: Int, interval: Int, listener: AlivcSnapshotListener) {
		need(PREVIEWED)
		val portrait = orientation == AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT
		val w = if (portrait) resolution.short else resolution.long
		val h = if (portrait) resolution.long else resolution.short
		Thread {
			repeat(count) {
				if (it > 0) Thread.sleep(interval.toLong())
				// Each bitmap is newly created and blank, not a picture of the preview as the SDK
				// gives; portrait swaps long and short, so 540P gives 540x960.
				listener.onSnapshot(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
			}
		}.start()
	}

	fun destroy() {
		preview = null
		waterMarks.clear()
		currentStatus = IDLE
	}
}
