/*
 * Carries one MQTT message: its topic, raw payload, payload as text, QoS level and retained flag.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class MQTTMessage(
	@JsonNotNull
	var topic: String,
	var payload: Any? = null,
	@JsonNotNull
	var payloadString: String,
	@JsonNotNull
	var qos: Number,
	@JsonNotNull
	var retained: Boolean = false
) : UTSObject()
