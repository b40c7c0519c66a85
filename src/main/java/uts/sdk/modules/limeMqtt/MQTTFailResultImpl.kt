/*
 * Builds a fail result from a code, a source label and an optional message, and composes errMsg
 * from them.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uniapp.UniError

class MQTTFailResultImpl(errCode: Number, source: String = "", msg: String? = null) : UniError(), MQTTFailResult {
	init {
		super.errSubject = UniErrorSubject;
		super.errCode = errCode;
		// When msg is null, the text comes from MQTTErrors for errCode, or is empty if that lookup
		// is null; e.g. source "connect" yields "[lime-MQTT] connect: " followed by that text.
		super.errMsg = "[lime-MQTT] " + source + ": " + (msg ?: MQTTErrors[errCode] ?: "");
	}
}
