// Stand-in for the Alivc push SDK's licence entry (AlivcLiveBase): there is no licence server here,
// so registerSDK always reports a failed check and pushing stays locked.
package com.alivc.live.pusher

import com.alivc.live.pusher.AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode

object AlivcLiveBase {
	private var listener: AlivcLiveBaseListener? = null
	/** Result of the last licence check; pushing needs Success. */
	internal var licence = AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeUninitialized
		private set

	fun setListener(l: AlivcLiveBaseListener?) {
		listener = l
	}

	fun registerSDK() {
		licence = AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeLicenseError
		listener?.onLicenceCheck(licence, "licence not verified: no licence server can be reached")
	}
}
