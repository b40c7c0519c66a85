package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.UTSJSONObject

/**
 * IM 初始化参数
 */
open class ImInitOptionsJSONObject : UTSJSONObject() {
    /**
     * 设备号
     */
    open lateinit var deviceId: String
    /**
     * 应用 id
     */
    open lateinit var appId: String
    /**
     * 应用签名
     */
    open lateinit var appSign: String
}
