/*
 * Forwards the live pusher's network and connection events to one Kotlin function. Each override
 * names its event, and triggerCallback wraps that name in a UTSJSONObject and invokes the function
 * registered through setListener. That function is the sole state. It must be set before any
 * network event arrives, since the !! on it throws otherwise.
 */
package uts.sdk.modules.zhAlivcpusher

import com.alivc.live.pusher.AlivcLivePushNetworkListener
import com.alivc.live.pusher.AlivcLivePusher

import io.dcloud.uts.UTSJSONObject

open class mAlivcLivePushNetworkListener:AlivcLivePushNetworkListener() {

    open var pushInfoCallBack: ((String, UTSJSONObject) -> Unit)? = null

    open fun setListener(callback: (String, UTSJSONObject) -> Unit) {
        this.pushInfoCallBack = callback
    }

    /**
     * The result sent on holds code 0 and "on" set to the event name, e.g. {code: 0, on:
     * "onReconnectFail"}.
     */
    open fun triggerCallback(eventName: String, data: Any?) {
          val result = UTSJSONObject().apply {
            set("code", 0)
            set("on", eventName)
        }
        // The name is passed twice, as the first argument and inside the result, so a listener may
        // switch on either one.
        pushInfoCallBack!!.invoke(eventName,result)
    }

    override fun onConnectFail(pusher: AlivcLivePusher) {
        triggerCallback("onConnectFail", UTSJSONObject())
    }

    override fun onConnectionLost(pusher: AlivcLivePusher) {
        triggerCallback("onConnectionLost", UTSJSONObject())
    }

    override fun onNetworkPoor(pusher: AlivcLivePusher) {
        triggerCallback("onNetworkPoor", pusher)
    }

    override fun onNetworkRecovery(pusher: AlivcLivePusher) {
        triggerCallback("onNetworkRecovery", pusher)
    }

    override fun onPacketsLost(pusher: AlivcLivePusher) {
        triggerCallback("onPacketsLost", pusher)
    }

    override fun onPushURLAuthenticationOverdue(pusher: AlivcLivePusher): String {
        triggerCallback("onPushURLAuthenticationOverdue", pusher)
        return ""
    }

    override fun onPushURLTokenExpired(pusher: AlivcLivePusher) {
        triggerCallback("onPushURLTokenExpired", pusher)
    }

    override fun onPushURLTokenWillExpire(pusher: AlivcLivePusher) {
        triggerCallback("onPushURLTokenWillExpire", pusher)
    }

    override fun onReconnectStart(pusher: AlivcLivePusher) {
        triggerCallback("onReconnectStart", pusher)
    }

    override fun onReconnectFail(pusher: AlivcLivePusher) {
        triggerCallback("onReconnectFail", pusher)
    }

    override fun onReconnectSucceed(pusher: AlivcLivePusher) {
        triggerCallback("onReconnectSucceed", pusher)
    }

    override fun onSendDataTimeout(pusher: AlivcLivePusher) {
        triggerCallback("onSendDataTimeout", pusher)
    }

    override fun onSendMessage(pusher: AlivcLivePusher) {
        triggerCallback("onSendMessage", pusher)
    }
}
