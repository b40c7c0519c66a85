// Stand-in for the Alivc push SDK's enums and constants: the values the plug-in names.
package com.alivc.live.pusher

enum class AlivcAudioAACProfileEnum { AAC_LC, HE_AAC, HE_AAC_v2, AAC_LD }
enum class AlivcAudioChannelEnum { AUDIO_CHANNEL_ONE, AUDIO_CHANNEL_TWO }
enum class AlivcEncodeModeEnum { Encode_MODE_HARD, Encode_MODE_SOFT }
enum class AlivcEncodeType { Encode_TYPE_H264, Encode_TYPE_H265 }
enum class AlivcFpsEnum { FPS_8, FPS_10, FPS_12, FPS_15, FPS_20, FPS_25, FPS_30 }
enum class AlivcLivePushCameraTypeEnum { CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT }
enum class AlivcLivePushStats { IDLE, INIT, PREVIEWING, PREVIEWED, PUSHED, PAUSED, RESUMING, RESTARTING, ERROR }
enum class AlivcPreviewDisplayMode {
	ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL, ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FIT, ALIVC_LIVE_PUSHER_PREVIEW_SCALE_FILL
}
enum class AlivcPreviewOrientationEnum {
	ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE_HOME_RIGHT, ORIENTATION_LANDSCAPE_HOME_LEFT
}
enum class AlivcQualityModeEnum { QM_RESOLUTION_FIRST, QM_FLUENCY_FIRST, QM_CUSTOM }
/**
 * Only GOP_ONE exists here, while the SDK's enum offers several key-frame intervals.
 */
enum class AlivcVideoEncodeGopEnum { GOP_ONE }

/** Frame size of each resolution (landscape width x height). */
enum class AlivcResolutionEnum(val long: Int, val short: Int) {
	RESOLUTION_180P(320, 180), RESOLUTION_240P(432, 240), RESOLUTION_360P(640, 360), RESOLUTION_480P(864, 480),
	RESOLUTION_540P(960, 540), RESOLUTION_720P(1280, 720), RESOLUTION_1080P(1920, 1080)
}

class AlivcLivePushConstants {
	enum class AlivcLiveLicenseCheckResultCode {
		AlivcLiveLicenseCheckResultCodeSuccess, AlivcLiveLicenseCheckResultCodeAppIdInvalid,
		AlivcLiveLicenseCheckResultCodePlatformInvalid, AlivcLiveLicenseCheckResultCodeLicenseError,
		AlivcLiveLicenseCheckResultCodeCertExpired, AlivcLiveLicenseCheckResultCodeCertInvalid,
		AlivcLiveLicenseCheckResultCodeLicenseExpired, AlivcLiveLicenseCheckResultCodeBusinessInvalid,
		AlivcLiveLicenseCheckResultCodeUninitialized
	}
}

/** Push statistics handed to onPushStatistics (never sent: nothing is ever pushed here). */
class AlivcLivePushStatsInfo
