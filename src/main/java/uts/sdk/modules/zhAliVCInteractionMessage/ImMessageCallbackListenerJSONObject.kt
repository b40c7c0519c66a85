package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 消息监听对象
 */
open class ImMessageCallbackListenerJSONObject : UTSJSONObject() {
    /**
     * 接收单聊消息回调
     */
    open var onRecvC2cMessage: UTSCallback? = null
    /**
     * 接收群聊消息回调
     */
    open var onRecvGroupMessage: UTSCallback? = null
    /**
     * 组消息被删除回调
     */
    open var onDeleteGroupMessage: UTSCallback? = null
}
