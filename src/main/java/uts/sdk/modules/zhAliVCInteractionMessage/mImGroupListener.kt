/*
 * Adapts the IM SDK's group events to the callbacks of the held ImGroupCallbackListener. Each
 * override packs the event's values into a Map through setValueMap and invokes the matching
 * callback. SDK objects are first turned into JSON strings with the shared gson. If the listener
 * or the callback is null, the event is dropped silently.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import com.aliyun.im.interaction.ImGroupInfoStatus
import com.aliyun.im.interaction.ImGroupListener
import com.aliyun.im.interaction.ImGroupMemberChangeInfo
import com.aliyun.im.interaction.ImGroupMuteStatus

import io.dcloud.uts._uO

open class mImGroupListener : ImGroupListener {
	var GroupCallbackListener: ImGroupCallbackListener? = null

	constructor(callback: ImGroupCallbackListener?){
		this.GroupCallbackListener = callback
	}

	override fun onMemberChange(groupMemberChangeInfo: ImGroupMemberChangeInfo) {
		// The whole change info becomes one JSON string under the key event.
		this.GroupCallbackListener?.onMemberChange?.invoke(setValueMap(_uO("event" to gson.toJson(groupMemberChangeInfo))))
	}

	override fun onExit(groupId: String, reason: Int) {
		this.GroupCallbackListener?.onExit?.invoke(setValueMap(_uO("groupId" to groupId,"reason" to reason)))
	}

	override fun onMuteChange(groupId: String, status: ImGroupMuteStatus) {
		this.GroupCallbackListener?.onMuteChange?.invoke(setValueMap(_uO("groupId" to groupId,"status" to gson.toJson(status))))
	}

	override fun onInfoChange(groupId: String, info: ImGroupInfoStatus) {
		this.GroupCallbackListener?.onInfoChange?.invoke(setValueMap(_uO("groupId" to groupId,"info" to gson.toJson(info))))
	}
}
