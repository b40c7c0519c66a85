/*
 * Holds the optional success, fail and complete callbacks of a disconnect request as JSON-object
 * fields.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MQTTDisconnectOptionsJSONObject : UTSJSONObject() {
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
