// Stand-in for the Alivc push SDK's listener types: the callbacks the plug-in overrides.
package com.alivc.live.pusher

import android.graphics.Bitmap
import com.alivc.live.pusher.AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode

abstract class AlivcLiveBaseListener {
	abstract fun onLicenceCheck(result: AlivcLiveLicenseCheckResultCode, reason: String)
}

abstract class AlivcSnapshotListener {
	abstract fun onSnapshot(bitmap: Bitmap)
}

abstract class AlivcLivePushInfoListener {
	abstract fun onPreviewStarted(pusher: AlivcLivePusher?)
	abstract fun onPreviewStopped(pusher: AlivcLivePusher?)
	abstract fun onFirstFramePreviewed(pusher: AlivcLivePusher?)
	abstract fun onPushStarted(pusher: AlivcLivePusher?)
	abstract fun onPushPaused(pusher: AlivcLivePusher?)
	abstract fun onPushResumed(pusher: AlivcLivePusher?)
	abstract fun onPushRestarted(pusher: AlivcLivePusher)
	abstract fun onPushStopped(pusher: AlivcLivePusher)
	abstract fun onFirstFramePushed(pusher: AlivcLivePusher)
	abstract fun onDropFrame(pusher: AlivcLivePusher, p1: Int, p2: Int)
	abstract fun onAdjustBitrate(pusher: AlivcLivePusher, p1: Int, p2: Int)
	abstract fun onAdjustFps(pusher: AlivcLivePusher, p1: Int, p2: Int)
	abstract fun onPushStatistics(pusher: AlivcLivePusher, statsInfo: AlivcLivePushStatsInfo)
}

abstract class AlivcLivePushNetworkListener {
	abstract fun onConnectFail(pusher: AlivcLivePusher)
	abstract fun onConnectionLost(pusher: AlivcLivePusher)
	abstract fun onNetworkPoor(pusher: AlivcLivePusher)
	abstract fun onNetworkRecovery(pusher: AlivcLivePusher)
	abstract fun onPacketsLost(pusher: AlivcLivePusher)
	abstract fun onPushURLAuthenticationOverdue(pusher: AlivcLivePusher): String
	abstract fun onPushURLTokenExpired(pusher: AlivcLivePusher)
	abstract fun onPushURLTokenWillExpire(pusher: AlivcLivePusher)
	abstract fun onReconnectStart(pusher: AlivcLivePusher)
	abstract fun onReconnectFail(pusher: AlivcLivePusher)
	abstract fun onReconnectSucceed(pusher: AlivcLivePusher)
	abstract fun onSendDataTimeout(pusher: AlivcLivePusher)
	abstract fun onSendMessage(pusher: AlivcLivePusher)
}
