/*
 * JSON-object form of the unsubscribe options, holding callbacks as UTSCallback values and a
 * lateinit topic that must be set before it is read.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MQTTUnSubscribeOptionsJSONObject : UTSJSONObject() {
	open lateinit var topic: String
	open var qos: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
