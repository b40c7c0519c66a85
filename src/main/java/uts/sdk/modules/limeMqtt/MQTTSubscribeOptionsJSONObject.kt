/*
 * JSON-object form of the subscribe options; topic is lateinit and throws
 * UninitializedPropertyAccessException if read before assignment.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MQTTSubscribeOptionsJSONObject : UTSJSONObject() {
	open lateinit var topic: String
	open var qos: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
