/*
 * Holds the native connection settings and result callbacks passed to IMQTTClient.connect. Host
 * and port have no default and must be given, useSSL defaults to false, and every other setting
 * and callback defaults to null.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MQTTConnectOptions(
  open var protocol: String? = null,
  open var path: String? = null,
  open var clientId: String? = null,
  @JsonNotNull
  open var host: String,
  @JsonNotNull
  open var port: Number,
  open var username: String? = null,
  open var password: String? = null,
  @JsonNotNull
  open var useSSL: Boolean = false,
  open var keepalive: Number? = null,
  open var timeout: Number? = null,
  open var reconnect: Boolean? = null,
  open var success: ((res: MQTTSuccessResult) -> Unit)? = null,
  open var fail: ((err: MQTTFailResult) -> Unit)? = null,
  open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
