package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.UTSJSONObject

/**
 * IM 登录参数
 */
open class ImLoginOptionsJSONObject : UTSJSONObject() {
    /**
     * 用户 id
     */
    open lateinit var userId: String
    /**
     * 扩展字内容
     */
    open lateinit var userExtension: String
    /**
     * Token 涉及的随机字符串
     */
    open lateinit var nonce: String
    /**
     * Token 涉及的时间戳
     */
    open lateinit var timestamp: Number
    /**
     * 用户角色
     */
    open lateinit var role: String
    /**
     * 登录 token
     */
    open lateinit var token: String
}
