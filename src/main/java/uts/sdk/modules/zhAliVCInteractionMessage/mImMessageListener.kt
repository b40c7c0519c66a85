/*
 * Forwards received and deleted messages from the IM SDK to the held ImMessageCallbackListener,
 * each as a Map built by setValueMap. A message is serialized to a JSON string under the key
 * event. A null listener or callback drops the event.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import com.aliyun.im.interaction.ImMessage
import com.aliyun.im.interaction.ImMessageListener

import io.dcloud.uts._uO

open class mImMessageListener : ImMessageListener {

	var MessageCallbackListener: ImMessageCallbackListener? = null

	constructor(callback: ImMessageCallbackListener?){
		this.MessageCallbackListener = callback
	}

	override fun onRecvC2cMessage(msg: ImMessage) {
		this.MessageCallbackListener?.onRecvC2cMessage?.invoke(setValueMap(_uO("event" to gson.toJson(msg))))
	}

	override fun onRecvGroupMessage(msg: ImMessage, groupId: String) {
		this.MessageCallbackListener?.onRecvGroupMessage?.invoke(setValueMap(_uO("event" to gson.toJson(msg))))
	}

	override fun onDeleteGroupMessage(msgId: String, groupId: String) {
		this.MessageCallbackListener?.onDeleteGroupMessage?.invoke(setValueMap(_uO("msgId" to msgId,"groupId" to groupId)))
	}
}
