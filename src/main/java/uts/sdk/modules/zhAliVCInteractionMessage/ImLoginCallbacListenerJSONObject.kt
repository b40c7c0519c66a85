/*
 * Holds the login connection-state callbacks as nullable UTSCallback fields on a UTSJSONObject;
 * each starts null, so callers may set any subset.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * IM 链接结果监听对象
 */
open class ImLoginCallbacListenerJSONObject : UTSJSONObject() {
    /**
     * Unlike ImLoginCallbacListener, UTSCallback leaves argument types untyped here.
     */
    open var onConnecting: UTSCallback? = null
    open var onConnectSuccess: UTSCallback? = null
    open var onConnectFailed: UTSCallback? = null
    open var onDisconnect: UTSCallback? = null
    open var onTokenExpired: UTSCallback? = null
    open var onLinkStateEvent: UTSCallback? = null
    open var onReconnectSuccess: UTSCallback? = null
}
