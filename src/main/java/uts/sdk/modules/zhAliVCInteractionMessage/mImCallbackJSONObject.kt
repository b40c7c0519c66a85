/*
 * A UTSJSONObject that also carries optional success and failure callbacks, both null until
 * assigned.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class mImCallbackJSONObject : UTSJSONObject(){
  open var onSuccess: UTSCallback? = null
  open var onFailure: UTSCallback? = null
}
