/*
 * Adapts the live pusher's status callbacks to a single Kotlin function. Each overridden event
 * method hands its event name to triggerCallback, which builds a small UTSJSONObject and passes
 * it, with the name, to the function stored by setListener. That stored function is the only
 * state. setListener must run before the pusher fires any event, because triggerCallback
 * dereferences the function with !! and would throw a NullPointerException otherwise. Every event,
 * including the frame and statistics events, yields the same payload shape.
 */
package uts.sdk.modules.zhAlivcpusher

import com.alivc.live.pusher.AlivcLivePushInfoListener
import com.alivc.live.pusher.AlivcLivePushStatsInfo
import com.alivc.live.pusher.AlivcLivePusher

import io.dcloud.uts.UTSJSONObject

open class mAlivcLivePushInfoListener:AlivcLivePushInfoListener() {

    /**
     * Null until setListener runs; each later call replaces the function rather than adding to it.
     */
    open var pushInfoCallBack: ((String, UTSJSONObject) -> Unit)? = null

    open fun setListener(callback: (String, UTSJSONObject) -> Unit) {
        this.pushInfoCallBack = callback
    }

    open fun triggerCallback(eventName: String, pusher: AlivcLivePusher?) {
          // The payload is always code 0 plus the event name under "on", e.g. {code: 0, on:
          // "onPushStarted"}.
          val data = UTSJSONObject().apply {
            set("code", 0)
            set("on", eventName)
        }
        pushInfoCallBack!!.invoke(eventName,data)
    }
    override fun onPreviewStarted(pusher: AlivcLivePusher?) {
        triggerCallback("onPreviewStarted", pusher)
    }
    

    override fun onPreviewStopped(pusher: AlivcLivePusher?) {
        triggerCallback("onPreviewStopped", pusher)
    }

    override fun onFirstFramePreviewed(pusher: AlivcLivePusher?) {
        triggerCallback("onFirstFramePreviewed", pusher)
    }

    override fun onPushStarted(pusher: AlivcLivePusher?) {
        triggerCallback("onPushStarted", pusher)
    }

    override fun onPushPaused(pusher: AlivcLivePusher?) {
       triggerCallback("onPushPaused", pusher)
    }

    override fun onPushResumed(pusher: AlivcLivePusher?) {
        triggerCallback("onPushResumed", pusher)
    }

    override fun onPushRestarted(pusher: AlivcLivePusher) {
        triggerCallback("onPushRestarted", pusher)
    }

    override fun onPushStopped(pusher: AlivcLivePusher) {
        triggerCallback("onPushStopped", pusher)
    }

    override fun onFirstFramePushed(pusher: AlivcLivePusher) {
        triggerCallback("onFirstFramePushed", pusher)
    }

    override fun onDropFrame(pusher: AlivcLivePusher, p1: Int, p2: Int) {
        triggerCallback("onDropFrame", pusher)
    }

    override fun onAdjustBitrate(pusher: AlivcLivePusher, p1: Int, p2: Int) {
        triggerCallback("onAdjustBitrate", pusher)
    }

    override fun onAdjustFps(pusher: AlivcLivePusher, p1: Int, p2: Int) {
        triggerCallback("onAdjustFps", pusher)
    }

    override fun onPushStatistics(pusher: AlivcLivePusher, statsInfo: AlivcLivePushStatsInfo) {
        triggerCallback("onPushStatistics", pusher)
    }
}
