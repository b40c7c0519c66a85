package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * IM 初始化参数
 */
open class ImInitOptions(
	/**
	 * 设备号
	 */
	@JsonNotNull
	open var deviceId: String,
	/**
	 * 应用 id
	 */
	@JsonNotNull
	open var appId: String,
	/**
	 * 应用签名
	 */
	@JsonNotNull
	open var appSign: String
) : UTSObject()
