/*
 * Relays connection, link and token events of the IM SDK to the held ImLoginCallbacListener. Any
 * payload is converted into a Map through setValueMap, and the event is skipped silently when the
 * listener or callback is null. The connecting and connected events also log to the console and
 * pass no arguments.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import com.aliyun.im.interaction.ImGroupInfo
import com.aliyun.im.interaction.ImLinkStateEvent
import com.aliyun.im.interaction.ImSdkListener
import com.aliyun.im.interaction.ImTokenCallback

import io.dcloud.uts._uO
import io.dcloud.uts.console

import java.util.ArrayList

open class mImSdkListener : ImSdkListener {

	var LoginCallbacListener: ImLoginCallbacListener? = null

	constructor(callback: ImLoginCallbacListener?){
		this.LoginCallbacListener = callback
	}

	override fun onConnecting() {
		console.log("正在连接...")
		this.LoginCallbacListener?.onConnecting?.invoke()
	}

	override fun onConnectSuccess() {
		console.log("连接成功")
		this.LoginCallbacListener?.onConnectSuccess?.invoke()
	}

	override fun onConnectFailed(error: com.aliyun.im.common.Error) {
		// The error object goes into the map as is and is not serialized to JSON.
		this.LoginCallbacListener?.onConnectFailed?.invoke(setValueMap(_uO("error" to error)))
	}

	override fun onDisconnect(code: Int) {
		this.LoginCallbacListener?.onDisconnect?.invoke(setValueMap(_uO("code" to code)))
	}

	override fun onTokenExpired(callback: ImTokenCallback) {
		// Sends a fixed map with the keys on and msg that carries no token data.
		this.LoginCallbacListener?.onTokenExpired?.invoke(setValueMap(_uO("on" to "onTokenExpired","msg" to "token已过期")))
	}

	override fun onReconnectSuccess(groupStatus: ArrayList<ImGroupInfo>) {
		// The group list is serialized as one JSON array string under the key event.
		this.LoginCallbacListener?.onReconnectSuccess?.invoke(setValueMap(_uO("event" to gson.toJson(groupStatus))))
	}

	override fun onLinkStateEvent(event: ImLinkStateEvent) {
		this.LoginCallbacListener?.onLinkStateEvent?.invoke(setValueMap(_uO("event" to gson.toJson(event))))
	}
}
