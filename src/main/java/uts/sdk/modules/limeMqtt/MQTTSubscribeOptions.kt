/*
 * Typed subscribe request naming one required topic, with an optional QoS and optional success,
 * fail and complete callbacks.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class MQTTSubscribeOptions(
	@JsonNotNull
	var topic: String,
	var qos: Number? = null /* 0 - 2 */,
	var success: ((result: MQTTSuccessResult) -> Unit)? = null,
	var fail: ((error: MQTTFailResult) -> Unit)? = null,
	var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
