/*
 * Hosts a camera preview surface inside a LinearLayout and exposes JS-callable methods that
 * configure and drive the shared livePusher. The lifecycle builds the view in NVLoad, asks for
 * camera and microphone permission in NVLoaded, and emits "checkHasAlivclivePusher" in NVLayouted.
 * JS then calls initSDK. initSDK registers the SDK and runs setconfig, which merges the options
 * onto defaults, writes them into the shared config and calls create(). create() initialises the
 * pusher and attaches listeners that forward events to the callback stored by setListener. Most
 * control methods then follow one pattern: call the pusher, report through getCurrentStatus, and
 * route any exception to callBackError.
 */
package uts.sdk.modules.zhAlivcpusher

import android.content.Context
import android.widget.LinearLayout
import com.alivc.live.pusher.AlivcLiveBase
import com.alivc.live.pusher.AlivcLivePushStats
import com.alivc.live.pusher.AlivcQualityModeEnum
import com.alivc.live.pusher.AlivcVideoEncodeGopEnum
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import uts.SurfaceView.android.hybrid.alivcSurfaceView

open class ZhAlivcpusherComponent : UTSComponent<LinearLayout> {
	private var rootView: LinearLayout? = null
	/**
	 * Long-lived JS callback that receives pusher info, network and snapshot events and setconfig
	 * type warnings. It is cleared before unload, so later events are dropped by the safe calls.
	 */
	private var liveStatusCallBack: UniJSCallback? = null
	/**
	 * Filled from the "url" prop by componentSetUrl. startPush pushes to it as is, so it is still
	 * empty if the prop was never set.
	 */
	var url: String = ""
	/**
	 * Counts watermarks added since the last initSDK. setWatermark refuses once it reaches 3.
	 */
	private var watermarkCount: Number = 0

	constructor(
		mContext: UniSDKInstance, mParent: AbsVContainer<*>, mData: AbsComponentData<*>
	) : super(mContext, mParent, mData)

	override fun NVLoad(): LinearLayout {
		this.rootView = LinearLayout(this.`$androidContext`!!)
		// The surface must exist before startPreview, which renders into it. The zoom listener
		// gets this component.
		localVideoView = alivcSurfaceView(this.`$androidContext`!!)
		localVideoView!!.setOnZoomStateChangedListener(
			ZoomStateChangedListener(this@ZhAlivcpusherComponent)
		)
		val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		)
		this.rootView?.addView(localVideoView, params);
		return this.rootView!!
	}

	override fun NVLoaded() {
		// The permission results are ignored. If access is denied, the failure shows up later as
		// an exception in startPreview or create.
		this.requestPermission()
	}

	override fun NVLayouted() {
		// The event is emitted only when the check passes. JS is expected to wait for it before
		// calling initSDK.
		if (checkHasAlivclivePusher()) {
			console.log("${TAG}当前基座已集成sdk，请在dom元素加载完成后再进行调用initSDK方法")
			this.`$emit`("checkHasAlivclivePusher")

		}

	}

	override fun NVBeforeUnload() {
		this.liveStatusCallBack = null;
	}

	override fun unmounted() {
		if (livePusher != null) {
			// Releases the pusher when the component is unmounted. setdestroy does the same on
			// demand.
			livePusher!!.destroy();
		}
	}
	@JSMethod(
		uiThread = false
	)
	fun setListener(callback: UniJSCallback?) {
		this.liveStatusCallBack = callback;
	}

	fun create() {
		console.log("${TAG}开始创建实例")
		try {
			// Uses the shared config, so setconfig must have filled it first; setconfig calls this
			// method as its last step.
			livePusher!!.init(this.`$androidContext` as Context, config)
			val liveListener = mAlivcLivePushInfoListener()
			liveListener.setListener(fun(
				code: String,
				info: UTSJSONObject
			) {
				// Each event is round-tripped through JSON into a fresh object. invokeAndKeepAlive
				// lets the same JS callback fire for every event, and the code argument is not
				// forwarded.
				val result: UTSJSONObject? = JSON.parse<UTSJSONObject>(info.toJSONObject().toJSONString())
				this.liveStatusCallBack?.invokeAndKeepAlive(result?.toMap());
			});
			livePusher!!.setLivePushInfoListener(liveListener)
			val networkListener = mAlivcLivePushNetworkListener()
			networkListener.setListener(fun(
				code: String,
				info: UTSJSONObject
			) {
				val result: UTSJSONObject? = JSON.parse<UTSJSONObject>(info.toJSONObject().toJSONString())
				this.liveStatusCallBack?.invokeAndKeepAlive(result?.toMap());
			})
			livePusher!!.setLivePushNetworkListener(networkListener)
		} catch (e: Exception) {
			console.log("${TAG}创建失败")
		}

	}

	@JSMethod(
		uiThread = false
	)
	fun initSDK(options: Map<String, Any>?, callback: UniJSCallback?) {
		console.log("${TAG}开始初始化SDK")
		val errorResult: UTSJSONObject = _uO(
			"code" to 1001,
			"message" to "${TAG}创建失败"
		)
		try {
			this.watermarkCount = 0 //初始化水印数量
			// The listener is registered before registerSDK so that registration results reach the
			// caller's callback.
			AlivcLiveBase.setListener(mAlivcLiveBaseListener(callback))
			AlivcLiveBase.registerSDK()
			this.setconfig(options)
			// setconfig and create() only log their failures, so a pusher they left uninitialised
			// is reported here; kept alive for a licence result that may still come.
			if (livePusher!!.currentStatus == AlivcLivePushStats.IDLE) {
				callback?.invokeAndKeepAlive(errorResult)
			}

		} catch (e: Throwable) {
			// A throw here gets a one-shot invoke, unlike the kept-alive IDLE report above.
			callback?.invoke(errorResult)
		}


	}

	@JSMethod(
		uiThread = false
	)
	fun setconfig(options: Map<String, Any>?) {

		try {
			// These are the defaults. Each key from options replaces its default even when the type
			// differs.
			var element: UTSJSONObject = _uO(
				"mode" to 0,
				"fps" to 30,
				"resolution" to 1080,
				"orientation" to 0,
				"maxVideoBitrate" to 7000,
				"minVideoBitrate" to 3500,
				"videoEncoderMode" to "hard",
				"videoHardEncoderCodec" to "H264",
				"cameraType" to "back",
				"qualityMode" to "resolutionFirst",
				"audioBitrate" to 128,
				"audioChannel" to 2,
				"audioEncoderProfile" to "AAC_LC",
				"audioEncoderMode" to "soft",
				"flash" to false,
				"macroFocus" to true,
				"autoFocus" to false,
				"previewDisplayMode" to "ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL"
			)
			if (options != null) {
				options.forEach(fun(
					value: Any,
					key: String
				) {
					// A type mismatch only produces a warning; the value is still stored. For
					// example, {"fps": "30"} warns and then stores "30". The cast to Number below
					// then throws, the catch logs 参数错误, create() is skipped, and initSDK reports
					// 1001 because the pusher is still IDLE.
					if (UTSAndroid.`typeof`(value) != UTSAndroid.`typeof`(element[key])) {
						this.liveStatusCallBack?.invokeAndKeepAlive(_uO(
							"on" to "init配置项",
							"result" to "$key 类型错误，应为${UTSAndroid.`typeof`(element[key])}类型 "
						).toMap())
					}
					element[key] = value;
				}
				);
			}
			// The casts must succeed before any setter runs, so a single bad value leaves config
			// untouched.
			var mode: Number = element["mode"] as Number;
			var fps: Number = element["fps"] as Number;
			var resolution: Number = element["resolution"] as Number
			var orientation: Number = element["orientation"] as Number
			var cameraType: String = element["cameraType"] as String
			var qualityMode: String = element["qualityMode"] as String
			var videoEncoderMode: String = element["videoEncoderMode"] as String
			var videoHardEncoderCodec: String = element["videoHardEncoderCodec"] as String
			var maxVideoBitrate: Number = element["maxVideoBitrate"] as Number
			var minVideoBitrate: Number = element["minVideoBitrate"] as Number
			var flash: Boolean = element["flash"] as Boolean
			var autoFocus: Boolean = element["autoFocus"] as Boolean
			var previewDisplayMode: String = element["previewDisplayMode"] as String

			// 配置推流模式
			config.setLivePushMode(setmode(mode))


			// 配置分辨率
			config.setResolution(setresolution(resolution))

			// 配置帧率
			config.setFps(setfps(fps))

			// 配置横竖屏对齐方式
			config.setPreviewOrientation(setorientation(orientation))

			// 配置摄像头：前置或后置摄像头
			config.setCameraType(setcameraType(cameraType));

			// 配置画质
			config.setQualityMode(setqualityMode(qualityMode));

			// 配置编码方式：硬编或软编
			config.setVideoEncodeMode(setvideoEncoderMode(videoEncoderMode));

			// 配置视频硬编的编码器，仅针对视频硬编有用
			config.setVideoEncodeType(setvideoHardEncoderCodec(videoHardEncoderCodec));
			// -------------- 以下码率相关属性，使用自定义码率 -----------------
			config.setQualityMode(AlivcQualityModeEnum.QM_CUSTOM)

			// These values apply under QM_CUSTOM, which replaces the qualityMode chosen above.
			// With the defaults, the target is 7000 kbps.
			config.setTargetVideoBitrate(maxVideoBitrate.toInt()) // 设置目标码率 , 单位kbps

			config.setMinVideoBitrate(minVideoBitrate.toInt()) // 设置最小码率, 单位kbps

			// The initial bitrate equals the minimum, so with the defaults a push starts at 3500
			// kbps and may rise toward 7000.
			config.setInitialVideoBitrate(minVideoBitrate.toInt())// 设置初始码率, 单位kbps

			config.setAutoFocus(autoFocus) // 设置自动对焦

			config.setFlash(flash) // 设置闪光灯


			config.setPreviewDisplayMode(setAlivcPreviewDisplayMode(previewDisplayMode))


			// 设置音频码率
			var audioBitrate: Number = element.get("audioBitrate") as Number;
			var audioChannel: Number = element.get("audioChannel") as Number
			var audioEncoderProfile: String = element.get("audioEncoderProfile") as String
			var audioEncoderMode: String = element.get("audioEncoderMode") as String
			// Passed through unchanged after truncation to Int; the default is 128.
			config.setAudioBitRate(audioBitrate.toInt())
			config
				.setAudioChannels(setaudioChannel(audioChannel)) // 设置声道数
			//音频采集编码类型，默认AAC LC
			config.setAudioProfile(
				setaudioEncoderProfile(
					(audioEncoderProfile)
				)
			)
			//音频编码方式，硬编或软编
			config.setAudioEncodeMode(setaudioEncoderMode(audioEncoderMode))


			//GOP设置
			config.setVideoEncodeGop(AlivcVideoEncodeGopEnum.GOP_ONE)
			// Logs the final config by serialising it with gson and parsing the result back for
			// console output.
			console.log(TAG, JSON.parse(gson.toJson(config)))

			// Reached only if every cast and setter above succeeded.
			this.create()

		} catch (e: Exception) {
			console.log("${TAG}参数错误")
		}

	}

	fun requestPermission() {
		UTSAndroid.requestSystemPermission(
			UTSAndroid.getUniActivity()!!,
			_uA(
				"android.permission.CAMERA",
				"android.permission.RECORD_AUDIO"
			),
			// 授权结果不做处理
			fun(allRight: Boolean, grantedList: UTSArray<String>) {
			}, fun(doNotAskAgain: Boolean, grantedList: UTSArray<String>) {
			})
	}

	@JSMethod(
		uiThread = false
	)
	fun startPreview(callback: UniJSCallback?) {
		try {
			// Renders into the surface view created in NVLoad. If livePusher is null, `!!` throws
			// NullPointerException, which the catch routes to callBackError like any other
			// failure.
			livePusher!!.startPreview(localVideoView!!)
			getCurrentStatus("startPreview", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun setPreviewOrientation(orientation: Number, callback: UniJSCallback?) {
		try {
			livePusher!!.setPreviewOrientation(setorientation(orientation))
			getCurrentStatus("setPreviewOrientation", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun startPush(callback: UniJSCallback) {
		try {
			// Uses the url prop as currently set. Unlike the other control methods, this one
			// requires a non-null callback.
			livePusher!!.startPush(this.url);
			getCurrentStatus("startPush", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}
	@JSMethod(
		uiThread = false
	)
	fun stopPush(callback: UniJSCallback?) {
		try {
			livePusher!!.stopPush()
			getCurrentStatus("stopPush", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}
	@JSMethod(
		uiThread = false
	)
	fun stopPreview(callback: UniJSCallback?) {
		try {
			livePusher!!.stopPreview()
			getCurrentStatus("stopPreview", callback)
		} catch (e: Exception) {
			// Reports failure inline, with code 1001 under a "result" key, instead of going
			// through callBackError.
			callback?.invoke(_uO(
				"code" to 1001,
				"result" to "代码执行失败"
			).toMap())
		}


	}

	@JSMethod(
		uiThread = false
	)
	fun switchCamera(callback: UniJSCallback?) {
		try {
			livePusher!!.switchCamera()
			getCurrentStatus("switchCamera", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun setZoom(zoom: Number, callback: UniJSCallback?) {
		try {
			// A value equal to maxZoom is accepted. With maxZoom 10, a zoom of 10 is applied and
			// 11 returns 1001. A zoom of 2.7 is truncated to 2.
			if (zoom > livePusher!!.maxZoom) {
				callback?.invoke(_uO(
					"code" to 1001,
					"message" to "数值过大"
				).toMap())
			} else {
				livePusher!!.setZoom(zoom.toInt())
				getCurrentStatus("setZoom", callback)
			}
		} catch (e: Exception) {
			callBackError(callback)
		}
	}



	@JSMethod(
		uiThread = false
	)
	fun setFlash(flash: Boolean, callback: UniJSCallback?) {
		try {
			livePusher!!.setFlash(flash)
			getCurrentStatus("setFlash", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun setAutoFocus(autoFocus: Boolean, callback: UniJSCallback?) {
		try {
			livePusher!!.setAutoFocus(autoFocus)
			getCurrentStatus("setAutoFocus", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun setdestroy(callback: UniJSCallback?) {
		try {
			livePusher!!.destroy()
			getCurrentStatus("setdestroy", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun setResolution(resolution: Number, callback: UniJSCallback?) {
		try {
			var liveStatus: String? = getLiveStatus(livePusher!!)
			// While previewing, only the shared config is updated; in any other state,
			// changeResolution is called on the pusher.
			if (liveStatus == "previewing") {
				config.setResolution(setresolution(resolution))
			} else {
				livePusher!!.changeResolution(setresolution(resolution))
			}
			console.log("${TAG}当前分辨率：" + config.getResolution())
			getCurrentStatus("setResolution", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun startIntelligentDenoise(callback: UniJSCallback?) {
		try {
			livePusher!!.startIntelligentDenoise()
			getCurrentStatus("startIntelligentDenoise", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}


	@JSMethod(
		uiThread = false
	)
	fun setWatermark(
		path: String,
		x: Number,
		y: Number,
		w: Number,
		callback: UniJSCallback?
	) {
		try {

			// Exact comparison with 3. The counter grows by one per successful call and is reset
			// only in initSDK.
			if (numberEquals(watermarkCount, 3)) {
				//最多设置三个水印
				callback?.invoke(_uO(
					"code" to 1002,
					"message" to "水印数量不能超过三个"
				).toMap())
			} else {
				livePusher!!.addWaterMark(path, x.toFloat(), y.toFloat(), w.toFloat())
				// Incremented only after addWaterMark returns normally, so failed additions do not
				// use up a slot.
				this.watermarkCount = this.watermarkCount + 1
				getCurrentStatus("setWatermark", callback)

			}
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun setMute(mute: Boolean, callback: UniJSCallback?) {
		try {
			livePusher!!.setMute(mute)
			getCurrentStatus("setMute", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	open fun setCaptureVolume(volume: Number, callback: UniJSCallback?) {
		try {
			livePusher!!.setCaptureVolume(volume.toInt())
			getCurrentStatus("setCaptureVolume", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	fun snapshot(count: Number, interval: Number, callback: UniJSCallback?) {
		try {
			// Snapshot results go to liveStatusCallBack, not to this method's callback, which only
			// receives the status from getCurrentStatus.
			val snapshotListener = mAlivcSnapshotListener(this.`$androidContext` as Context)
			snapshotListener.setListener(fun(
				code: String,
				info: UTSJSONObject
			) {
				val result: UTSJSONObject? = JSON.parse<UTSJSONObject>(info.toJSONObject().toJSONString())
				this.liveStatusCallBack?.invokeAndKeepAlive(result?.toMap())
			})
			livePusher!!.snapshot(count.toInt(), interval.toInt(), snapshotListener)
			getCurrentStatus("snapshot", callback)
		} catch (e: Exception) {
			callBackError(callback)
		}
	}

	@JSMethod(
		uiThread = false
	)
	open fun setExposure(exposure: Number, callback: UniJSCallback?) {
		try {
			// Only values strictly between the supported minimum and maximum are applied. With a
			// range of -12..12, 12 returns "曝光值max", -12 returns "曝光值min", and 5 is set.
			if (livePusher!!.getSupportedMaxExposure() <= exposure.toInt()) {
				if (callback != null) {
					callback.invoke(_uO(
						"code" to 1001,
						"result" to "曝光值max"
					).toMap());
				}
			} else if (livePusher!!.getSupportedMinExposure() < exposure.toInt()) {
				livePusher!!.setExposure(exposure.toInt());
				getCurrentStatus("setExposure", callback)
			} else {
				if (callback != null) {
					callback.invoke(_uO(
						"code" to 1001,
						"result" to "曝光值min"
					).toMap());
				}
			}
		} catch (e: Throwable) {
			callBackError(callback)
		}
	}



	override fun `$init`() {
		// The watcher only logs changes to liveStatus.
		this.`$watch`("liveStatus", fun(value: Number, oldValue: Number
		) {
			console.log(TAG, "watch", value)
		}
		);

	}

	@WXComponentProp(name = "url")
	open fun componentSetUrl(value: String) {
		this.url = value
		// Forwards the new url to any watchers registered for this prop.
		this.`$componentWatchDispatch`("url", value)
	}
}
