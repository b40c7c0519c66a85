package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject

/**
 * 群消息监听对象
 */
open class ImGroupCallbackListener(
	/**
	 * 群成员变更回调
	 */
	open var onMemberChange: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 退出群组回调
	 */
	open var onExit: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 群禁言状态变更回调
	 */
	open var onMuteChange: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 群信息变更回调
	 */
	open var onInfoChange: ((Map<String, Any>) -> Unit)? = null
) : UTSObject()
