/*
 * Turns option strings and numbers from the JavaScript side into Alivc live-push SDK enums, and
 * reports the pusher's state back through UniJSCallback maps. The top-level config, livePusher,
 * gson and localVideoView are process-wide state. The functions below share it, and so does
 * ZoomStateChangedListener, which reads livePusher directly. Each set* converter falls back to a
 * fixed enum for unrecognised input instead of throwing, so a mistyped option silently picks a
 * default. Callback maps carry a numeric code: 0 for success and 1001 for failure, with the text
 * placed in a sibling key.
 */
package uts.sdk.modules.zhAlivcpusher

import com.alivc.live.annotations.AlivcLiveMode
import com.alivc.live.pusher.AlivcAudioAACProfileEnum
import com.alivc.live.pusher.AlivcAudioChannelEnum
import com.alivc.live.pusher.AlivcEncodeModeEnum
import com.alivc.live.pusher.AlivcEncodeType
import com.alivc.live.pusher.AlivcFpsEnum
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum
import com.alivc.live.pusher.AlivcLivePushConfig
import com.alivc.live.pusher.AlivcLivePushStats
import com.alivc.live.pusher.AlivcLivePusher
import com.alivc.live.pusher.AlivcPreviewDisplayMode
import com.alivc.live.pusher.AlivcPreviewOrientationEnum
import com.alivc.live.pusher.AlivcQualityModeEnum
import com.alivc.live.pusher.AlivcResolutionEnum
import com.google.gson.Gson

import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.numberEquals
import io.dcloud.uts._uO

import uts.SurfaceView.android.hybrid.alivcSurfaceView

/**
 * Built once when the top-level properties are initialised, so the same config object is shared by
 * every caller that writes settings to it.
 */
val config = AlivcLivePushConfig();
/**
 * Nullable var so it can be replaced or cleared; getCurrentStatus dereferences it with !!, and a
 * null here ends up in its catch branch as code 1001.
 */
var  livePusher: AlivcLivePusher? = AlivcLivePusher();
/**
 * Log prefix, also used by ZoomStateChangedListener when it reports the zoom scale.
 */
val TAG="[zh-alivcpusher]";
var gson:Gson=Gson();
var localVideoView:alivcSurfaceView?=null
/**
 * videoHardEncoderCodec
 */
fun setvideoHardEncoderCodec(mode:String):AlivcEncodeType{
	// Only the exact, case-sensitive string "HEVC" selects H.265; anything else, for example
	// "hevc" or "H265", yields H.264.
	var type: AlivcEncodeType = AlivcEncodeType.Encode_TYPE_H264;
	if(mode=="H264"){
		type=AlivcEncodeType.Encode_TYPE_H264;
	}else if(mode=="HEVC"){
		type=AlivcEncodeType.Encode_TYPE_H265;
	}else{
		type=AlivcEncodeType.Encode_TYPE_H264;
	}
	return type;

}
/**
 * videoEncoderMode
 */
fun setvideoEncoderMode(mode:String):AlivcEncodeModeEnum{
	// Hardware encoding unless the string is exactly "soft", so a misspelt mode quietly keeps
	// hardware video encoding.
	var encodeMode: AlivcEncodeModeEnum = AlivcEncodeModeEnum.Encode_MODE_HARD;
	if(mode=="soft"){
		encodeMode=AlivcEncodeModeEnum.Encode_MODE_SOFT;
	}else if(mode=="hard"){
		encodeMode=AlivcEncodeModeEnum.Encode_MODE_HARD;
	}else{
		encodeMode=AlivcEncodeModeEnum.Encode_MODE_HARD;
	}
	return encodeMode;

}
/**
 * audioEncoderMode
 */
fun setaudioEncoderMode(mode:String):AlivcEncodeModeEnum{
	// Audio has the opposite fallback to video: software encoding unless the string is exactly
	// "hard".
	var encodeMode: AlivcEncodeModeEnum = AlivcEncodeModeEnum.Encode_MODE_SOFT;
	if(mode=="soft"){
		encodeMode=AlivcEncodeModeEnum.Encode_MODE_SOFT;
	}else if(mode=="hard"){
		encodeMode=AlivcEncodeModeEnum.Encode_MODE_HARD;
	}else{
		encodeMode=AlivcEncodeModeEnum.Encode_MODE_SOFT;
	}
	return encodeMode;

}
/**
 * audioEncoderProfile
 */
fun setaudioEncoderProfile(mode:String):AlivcAudioAACProfileEnum{
	var profile: AlivcAudioAACProfileEnum = AlivcAudioAACProfileEnum.AAC_LC;
	// Keys are matched case-sensitively; "HE_AAC_V2" maps to the SDK's HE_AAC_v2 constant, and
	// unknown profiles fall back to AAC_LC.
	when(mode){
		"HE_AAC_V2"->{
			profile=AlivcAudioAACProfileEnum.HE_AAC_v2;
		}
		"AAC_LC"->{
			profile=AlivcAudioAACProfileEnum.AAC_LC;
		}
		"AAC_LD"->{
			profile=AlivcAudioAACProfileEnum.AAC_LD;
		}
		"HE_AAC"->{
			profile=AlivcAudioAACProfileEnum.HE_AAC;
		}
		else->{
			profile=AlivcAudioAACProfileEnum.AAC_LC;
		}
	}
	return profile;

}
/**
 * audioChannel
 */
fun setaudioChannel(mode:Number):AlivcAudioChannelEnum{
	var channel: AlivcAudioChannelEnum = AlivcAudioChannelEnum.AUDIO_CHANNEL_ONE;
	// Only a value matching 2 gives stereo; any other number, for example 0 or 3, gives one
	// channel.
	if(numberEquals(mode, 1)){
		channel=AlivcAudioChannelEnum.AUDIO_CHANNEL_ONE;
	}else if(numberEquals(mode, 2)){
		channel=AlivcAudioChannelEnum.AUDIO_CHANNEL_TWO;
	}else{
		channel=AlivcAudioChannelEnum.AUDIO_CHANNEL_ONE;
	}
	return channel;

}
/**
 * qualityMode
 */
fun setqualityMode(mode:String):AlivcQualityModeEnum{
	var qualityMode: AlivcQualityModeEnum = AlivcQualityModeEnum.QM_FLUENCY_FIRST;
	// Unlike the other converters, an unrecognised string does not fall back to the initial value
	// but selects QM_CUSTOM, e.g. "custom" or "FluencyFirst" both give QM_CUSTOM.
	if(mode=="fluencyFirst"){
		qualityMode=AlivcQualityModeEnum.QM_FLUENCY_FIRST;
	}else if(mode=="resolutionFirst"){
		qualityMode=AlivcQualityModeEnum.QM_RESOLUTION_FIRST;
	}else{
		qualityMode=AlivcQualityModeEnum.QM_CUSTOM;
	}
	return qualityMode;

}
/**
 * cameraType
 */
fun setcameraType(type:String):AlivcLivePushCameraTypeEnum{
	var cameraType: AlivcLivePushCameraTypeEnum = AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;
	// Exact "back" selects the rear camera; every other string gives the front camera.
	if(type=="front"){
		cameraType=AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;
	}else if(type=="back"){
		cameraType=AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK;
	}else{
		cameraType=AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;
	}
	return cameraType;

}
/**
 * mode
 */
fun setmode(mode:Number):AlivcLiveMode{
	var liveMode: AlivcLiveMode = AlivcLiveMode.AlivcLiveBasicMode;
	// Every branch assigns AlivcLiveBasicMode, so the result is the same whatever number is
	// passed.
	if(numberEquals(mode, 0)){
		liveMode=AlivcLiveMode.AlivcLiveBasicMode;
	}else if(numberEquals(mode, 1)){
		liveMode=AlivcLiveMode.AlivcLiveBasicMode;
	}else{
		liveMode=AlivcLiveMode.AlivcLiveBasicMode;
	}
	return liveMode;

}

/**
 * setfps 
 */
fun setfps(fps:Number):AlivcFpsEnum{
	var fpsEnum: AlivcFpsEnum = AlivcFpsEnum.FPS_25;
	// The initial FPS_25 is always overwritten: the rates 8, 10, 12, 15, 20, 25 and 30 map to
	// their own enum, and any other value, e.g. 24 or 60, becomes FPS_30.
	if(numberEquals(fps, 8)){
		fpsEnum=AlivcFpsEnum.FPS_8;
	}else if(numberEquals(fps, 10)){
		fpsEnum=AlivcFpsEnum.FPS_10;
	}else if(numberEquals(fps, 12)){
		fpsEnum=AlivcFpsEnum.FPS_12;
	}else if(numberEquals(fps, 15)){
		fpsEnum=AlivcFpsEnum.FPS_15;
	}else if(numberEquals(fps, 20)){
		fpsEnum=AlivcFpsEnum.FPS_20;
	}else if(numberEquals(fps, 25)){
		fpsEnum=AlivcFpsEnum.FPS_25;
	}else if(numberEquals(fps, 30)){
		fpsEnum=AlivcFpsEnum.FPS_30;
	}else{
		fpsEnum=AlivcFpsEnum.FPS_30;
	}
	return fpsEnum;

}

/**
 * orientation 推流画面方向
 */
fun setorientation(orientation:Number):AlivcPreviewOrientationEnum{
	var previewOrientation: AlivcPreviewOrientationEnum = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT;
	// Degrees of rotation: 90 is landscape with home on the right and 270 is landscape with home
	// on the left, while 0, 180 and any other value give portrait.
	if(numberEquals(orientation, 0)){
		previewOrientation=AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT;
	}else if(numberEquals(orientation, 90)){
		previewOrientation=AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT;
	}else if(numberEquals(orientation, 270)){
		previewOrientation=AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_LEFT;
	}else{
		previewOrientation=AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT;
	}
	return  previewOrientation;
}

/**
 * setresolution 预览分辨率 
 */
fun setresolution(resolutionValue:Number):AlivcResolutionEnum{
	var resolution: AlivcResolutionEnum = AlivcResolutionEnum.RESOLUTION_540P;
	// Only the listed heights from 180 to 1080 match; e.g. 600 or 1440 fall back to 540P.
	if(numberEquals(resolutionValue, 180)){
		resolution=AlivcResolutionEnum.RESOLUTION_180P;
	}else if(numberEquals(resolutionValue, 240)){
		resolution=AlivcResolutionEnum.RESOLUTION_240P;
	}else if(numberEquals(resolutionValue, 360)){
		resolution=AlivcResolutionEnum.RESOLUTION_360P;
	}else if(numberEquals(resolutionValue, 480)){
		resolution=AlivcResolutionEnum.RESOLUTION_480P;
	}else if(numberEquals(resolutionValue, 540)){
		resolution=AlivcResolutionEnum.RESOLUTION_540P;
	}else if(numberEquals(resolutionValue, 720)){
		resolution=AlivcResolutionEnum.RESOLUTION_720P;
	}else if(numberEquals(resolutionValue, 1080)){
		resolution=AlivcResolutionEnum.RESOLUTION_1080P;
	}else{
		resolution=AlivcResolutionEnum.RESOLUTION_540P;
	}
	return  resolution;
}

/**
 * getLiveStatus 获取推流状态
 */
fun getLiveStatus(livePusher:AlivcLivePusher):String{
	var currentStatus:String="";
	var status=livePusher.currentStatus;
	// Translates the SDK state into the lowercase names the JS side sees: PUSHED is reported as
	// "pushing" and INIT as "initialized". Any state not listed yields the Chinese text for
	// "unknown status".
	when(status){
		AlivcLivePushStats.IDLE->{
			 
			currentStatus="idle";
		}
		AlivcLivePushStats.INIT->{
			currentStatus="initialized";
		}
		AlivcLivePushStats.PREVIEWING->{
			currentStatus="previewing";
		}
		AlivcLivePushStats.PREVIEWED->{
			currentStatus="previewed";
		}
		AlivcLivePushStats.PUSHED->{
			currentStatus="pushing";
		}
		AlivcLivePushStats.PAUSED->{
			currentStatus="paused";
		}
		AlivcLivePushStats.RESUMING->{
			currentStatus="resuming";
		}
		AlivcLivePushStats.RESTARTING->{
			currentStatus="restarting";
		}
		AlivcLivePushStats.ERROR->{
			currentStatus="error";
		}else->{
			currentStatus="未知状态";
		}
	}
	return currentStatus;
}
/**
 * 按名称选择预览显示模式：
 *    ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL
 *    ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FIT
 *    ALIVC_LIVE_PUSHER_PREVIEW_SCALE_FILL
 * 其他值使用 ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL
 */
fun setAlivcPreviewDisplayMode(mode:String):AlivcPreviewDisplayMode{
	var displayMode:AlivcPreviewDisplayMode=AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL;
	when (mode) {
		"ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL"->{
			 displayMode=AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL;
		}
		"ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FIT"->{
			displayMode=AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FIT;
		}
		"ALIVC_LIVE_PUSHER_PREVIEW_SCALE_FILL"->{
			 displayMode=AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_SCALE_FILL;
		}
		else->{
				displayMode=AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL;
		}
	}
	return displayMode;
	
	
}

/**
 * checkforalivclivepusher
 */
fun checkHasAlivclivePusher():Boolean{
	 try{
		  // Constructing a pusher checks that the SDK can be instantiated. The instance is only
		  // passed to typeof and then discarded, so each call creates a new pusher object. Any
		  // Exception thrown while constructing it is reported as false.
		  UTSAndroid.`typeof`(AlivcLivePusher());
		  return true;
		  
	 }catch(e:Exception){
		 return  false;
	 }
}


/**
 * 回调执行失败
 */
fun callBackError(callback:UniJSCallback?){
	if(callback!=null){
		// Fixed failure payload: code 1001 with the Chinese message "code execution failed" under
		// result. With a null callback the failure is dropped without notice.
		callback.invoke(_uO(
			"code" to 1001,
			"result" to "代码执行失败"
		).toMap());
	}
}
/**
 * getCurrentStatus 
 */
fun getCurrentStatus(on:String,callback:UniJSCallback?){
	// The on argument is echoed back under the on key only when the pusher is in neither IDLE nor
	// ERROR; in the failure replies that same key carries the error text instead.
	try {
		// IDLE is treated as not initialised (the message asks to initialise the SDK first) and
		// ERROR as an SDK load failure; both reply with code 1001.
		if(livePusher!!.currentStatus==AlivcLivePushStats.IDLE){
			if(callback!=null){
					callback.invoke(_uO(
						"code" to 1001,
						"on" to "请先初始化sdk"
					).toMap());
			}
		}else if(livePusher!!.currentStatus==AlivcLivePushStats.ERROR){
			if(callback!=null){
			callback.invoke(_uO(
				"code" to 1001,
				"on" to "sdk加载失败"
				).toMap());
			}
		}else{
			if(callback!=null){
					callback.invoke(_uO(
						"code" to 0,
						"on" to on,
						"status" to getLiveStatus(livePusher!!)
					).toMap());
			}
		}
		
	} catch (e: Exception) {
		// Reached when livePusher is null, because !! throws NullPointerException, or when an SDK
		// call throws; the reply is code 1001 with "error" under on.
		if(callback!=null){
			callback.invoke(_uO(
				"code" to 1001,
				"on" to "error"
			).toMap());
		} 
		
	}
}


/**
 * checkforalivclivepusher
 */
fun checkHasAlivclivePusherByJs(): Boolean{
	
	// Delegates directly, so the JS-facing name and the internal check always give the same
	// answer.
	return  checkHasAlivclivePusher();
}
