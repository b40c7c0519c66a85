/*
 * Typed unsubscribe request that, like subscribe, takes a required topic, an optional QoS and
 * optional result callbacks.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class MQTTUnSubscribeOptions(
	@JsonNotNull
	var topic: String,
	var qos: Number? = null /* 0 - 2 */,
	var success: ((result: MQTTSuccessResult) -> Unit)? = null,
	var fail: ((result: MQTTFailResult) -> Unit)? = null,
	var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
