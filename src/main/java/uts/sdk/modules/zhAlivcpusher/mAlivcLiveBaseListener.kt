/*
 * Relays the SDK licence-check outcome to JavaScript. Each result code is mapped to a short
 * camel-case string and sent with the SDK's reason text through the callback supplied at
 * construction.
 */
package uts.sdk.modules.zhAlivcpusher

import com.alivc.live.pusher.AlivcLiveBaseListener
import com.alivc.live.pusher.AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode

import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts._uO

/**
 * AlivcLiveBaseListener
*/
open class mAlivcLiveBaseListener(var callback:UniJSCallback?):AlivcLiveBaseListener() {
	
	override fun onLicenceCheck(result: AlivcLiveLicenseCheckResultCode, reason: String){
		
	var currentStatus:String="";
	// CertInvalid is sent with the same "licenseError" string as LicenseError, so the JS side
	// receives one value for both; unlisted codes send the Chinese text for "unknown status".
	when(result){
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeSuccess->{
			currentStatus="success";
		}
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeAppIdInvalid->{
			currentStatus="appIdInvalid";
		}
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodePlatformInvalid->{
			currentStatus="platformInvalid";
		}
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeLicenseError->{
			currentStatus="licenseError";
		}
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeCertExpired->{
			currentStatus="certExpired";
		}
		
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeCertInvalid->{
			currentStatus="licenseError";
		}
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeLicenseExpired->{
			currentStatus="licenseExpired";
		}
		
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeBusinessInvalid->{
			currentStatus="businessInvalid";
		}
		AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeUninitialized->{
			currentStatus="uninitialized";
		}else->{
			currentStatus="未知状态";
		}
	}
		// With a null callback the outcome is dropped; the map holds only result and reason, with
		// no numeric code, unlike the replies built in Index.kt.
		callback?.invoke(_uO(
			"result" to currentStatus,
			"reason" to reason
		).toMap());

}
}
