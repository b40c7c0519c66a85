package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 群消息监听对象
 */
open class ImGroupCallbackListenerJSONObject : UTSJSONObject() {
    /**
     * 群成员变更回调
     */
    open var onMemberChange: UTSCallback? = null
    /**
     * 退出群组回调
     */
    open var onExit: UTSCallback? = null
    /**
     * 群禁言状态变更回调
     */
    open var onMuteChange: UTSCallback? = null
    /**
     * 群信息变更回调
     */
    open var onInfoChange: UTSCallback? = null
}
