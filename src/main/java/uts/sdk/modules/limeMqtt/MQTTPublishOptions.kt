/*
 * Typed publish request in which topic and payload are required, while QoS, the retained flag and
 * the success, fail and complete callbacks are optional.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class MQTTPublishOptions(
	@JsonNotNull
	var topic: String,
	@JsonNotNull
	var payload: Any,
	var qos: Number? = null /* 0 - 2 */,
	var retained: Boolean? = null,
	var success: ((result: MQTTSuccessResult) -> Unit)? = null,
	var fail: ((error: MQTTFailResult) -> Unit)? = null,
	var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
