package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject

/**
 * IM 链接结果监听对象
 */
open class ImLoginCallbacListener(
	/**
	 * 连接中
	 */
	open var onConnecting: (() -> Unit)? = null,
	/**
	 * 链接成功
	 */
	open var onConnectSuccess: (() -> Unit)? = null,
	/**
	 * 链接失败
	 */
	open var onConnectFailed: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 链接断开
	 */
	open var onDisconnect: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * Token 过期
	 */
	open var onTokenExpired: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 链接状态变化
	 */
	open var onLinkStateEvent: ((Map<String, Any>) -> Unit)? = null,
	/**
	 * 重连成功
	 */
	open var onReconnectSuccess: ((Map<String, Any>) -> Unit)? = null
) : UTSObject()
