package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * IM 登录参数
 */
open class ImLoginOptions(
	/**
	 * 用户 id
	 */
	@JsonNotNull
	open var userId: String,
	/**
	 * 扩展字内容
	 */
	@JsonNotNull
	open var userExtension: String,
	/**
	 * Token 涉及的随机字符串
	 */
	@JsonNotNull
	open var nonce: String,
	/**
	 * Token 涉及的时间戳
	 */
	@JsonNotNull
	open var timestamp: Number,
	/**
	 * 用户角色
	 */
	@JsonNotNull
	open var role: String,
	/**
	 * 登录 token
	 */
	@JsonNotNull
	open var token: String
) : UTSObject()
