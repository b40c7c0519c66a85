/*
 * Carries optional success, fail and complete callbacks for IMQTTClient.disconnect, each
 * defaulting to null.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSObject

open class MQTTDisconnectOptions(
  open var success: ((res: MQTTSuccessResult) -> Unit)? = null,
  open var fail: ((err: MQTTFailResult) -> Unit)? = null,
  open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
