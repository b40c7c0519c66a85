package uts.sdk.modules.limeMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * Every field is required, so each result carries a type, info and timestamp.
 */
class MQTTSuccessResult(
	@JsonNotNull
	var type: String,
	@JsonNotNull
	var info: UTSJSONObject,
	@JsonNotNull
	var timestamp: Number
) : UTSObject()
