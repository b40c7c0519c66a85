/*
 * Mirrors the publish options as a JSON object; topic and payload are lateinit, so reading either
 * before it is set throws.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MQTTPublishOptionsJSONObject : UTSJSONObject() {
	open lateinit var topic: String
	open lateinit var payload: Any
	open var qos: Number? = null
	open var retained: Boolean? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
