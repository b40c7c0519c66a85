package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject

/**
 * 消息监听对象
 */
open class ImMessageCallbackListener(
	/**
	 * 接收单聊消息回调
	 */
	open var onRecvC2cMessage: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 接收群聊消息回调
	 */
	open var onRecvGroupMessage: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 组消息被删除回调
	 */
	open var onDeleteGroupMessage: ((Map<String, Any>) -> Unit)? = null
) : UTSObject()
