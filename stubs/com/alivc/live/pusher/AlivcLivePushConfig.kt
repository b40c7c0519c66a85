// Stand-in for the Alivc push SDK's push configuration: keeps each value set (Gson serialises its fields).
package com.alivc.live.pusher

import com.alivc.live.annotations.AlivcLiveMode

class AlivcLivePushConfig {
	private var livePushMode = AlivcLiveMode.AlivcLiveBasicMode
	private var resolution = AlivcResolutionEnum.RESOLUTION_540P
	private var fps = AlivcFpsEnum.FPS_25
	internal var previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT
	internal var cameraType = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
	private var qualityMode = AlivcQualityModeEnum.QM_RESOLUTION_FIRST
	private var videoEncodeMode = AlivcEncodeModeEnum.Encode_MODE_HARD
	private var videoEncodeType = AlivcEncodeType.Encode_TYPE_H264
	private var targetVideoBitrate = 0
	private var minVideoBitrate = 0
	private var initialVideoBitrate = 0
	internal var autoFocus = true
	internal var flash = false
	private var previewDisplayMode = AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL
	private var audioBitRate = 64
	private var audioChannels = AlivcAudioChannelEnum.AUDIO_CHANNEL_TWO
	private var audioProfile = AlivcAudioAACProfileEnum.AAC_LC
	private var audioEncodeMode = AlivcEncodeModeEnum.Encode_MODE_SOFT
	private var videoEncodeGop = AlivcVideoEncodeGopEnum.GOP_ONE

	fun setLivePushMode(v: AlivcLiveMode) { livePushMode = v }
	fun setResolution(v: AlivcResolutionEnum) { resolution = v }
	fun getResolution() = resolution
	fun setFps(v: AlivcFpsEnum) { fps = v }
	fun setPreviewOrientation(v: AlivcPreviewOrientationEnum) { previewOrientation = v }
	fun setCameraType(v: AlivcLivePushCameraTypeEnum) { cameraType = v }
	fun setQualityMode(v: AlivcQualityModeEnum) { qualityMode = v }
	fun setVideoEncodeMode(v: AlivcEncodeModeEnum) { videoEncodeMode = v }
	fun setVideoEncodeType(v: AlivcEncodeType) { videoEncodeType = v }
	fun setTargetVideoBitrate(v: Int) { targetVideoBitrate = v }
	fun setMinVideoBitrate(v: Int) { minVideoBitrate = v }
	fun setInitialVideoBitrate(v: Int) { initialVideoBitrate = v }
	fun setAutoFocus(v: Boolean) { autoFocus = v }
	fun setFlash(v: Boolean) { flash = v }
	fun setPreviewDisplayMode(v: AlivcPreviewDisplayMode) { previewDisplayMode = v }
	fun setAudioBitRate(v: Int) { audioBitRate = v }
	fun setAudioChannels(v: AlivcAudioChannelEnum) { audioChannels = v }
	fun setAudioProfile(v: AlivcAudioAACProfileEnum) { audioProfile = v }
	fun setAudioEncodeMode(v: AlivcEncodeModeEnum) { audioEncodeMode = v }
	fun setVideoEncodeGop(v: AlivcVideoEncodeGopEnum) { videoEncodeGop = v }
}
