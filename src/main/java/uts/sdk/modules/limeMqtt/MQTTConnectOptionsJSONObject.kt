/*
 * Mirrors MQTTConnectOptions as a UTSJSONObject for the JavaScript side, with UTSCallback fields
 * in place of Kotlin lambdas. connectByJs copies these fields across one by one.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MQTTConnectOptionsJSONObject : UTSJSONObject() {
  
  open var protocol: String? = null
  open var path: String? = null
  open var clientId: String? = null
  /**
   * Because host and port are lateinit, reading either one before it is set throws
   * UninitializedPropertyAccessException.
   */
  open lateinit var host: String
  open lateinit var port: Number
  open var username: String? = null
  open var password: String? = null
  open var useSSL: Boolean = false
  open var keepalive: Number? = null
  open var timeout: Number? = null
  open var reconnect: Boolean? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
