package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSJSONObject

/**
 * Operations report results through the success, fail and complete callbacks in their options
 * rather than a return value. offMessage and offStateChange each have a no-argument form and a
 * form taking a nullable callback.
 */
interface IMQTTClient {
    /**
     * 建立服务器链接
     * @param options MQTT服务器连接选项
     */
    fun connect(options: MQTTConnectOptions)

    /**
     * 断开服务器链接
     * @param options 断开选项
     */
    fun disconnect(options: MQTTDisconnectOptions)

    /**
     * subscribe 主题订阅
     * @param options 订阅选项
     */
    fun subscribe(options: MQTTSubscribeOptions)

    /**
     * unsubscribe 取消订阅
     * @param options 取消订阅选项
     */
    fun unsubscribe(options: MQTTUnSubscribeOptions)

    /**
     * publish 发布消息
     * @param options 发布选项
     */
    fun publish(options: MQTTPublishOptions)

    /**
     * 设置接收消息的回调
     * @param callback 消息回调
     */
    fun onMessage(callback: (message: MQTTMessage) -> Unit)

    /**
     * offMessage 取消接收消息的回调
     */
    fun offMessage()

    /**
     * offMessage 取消接收消息的回调
     * @param callback 消息回调
     */
    fun offMessage(callback: ((message: MQTTMessage) -> Unit)?)

    /**
     * 连接成功回调
     * @param callback 连接成功回调
     */
    fun onSuccess(callback: (result: MQTTSuccessResult) -> Unit)

    /**
     * 连接错误回调
     * @param callback 错误回调
     */
    fun onFailure(callback: (result: MQTTFailResult) -> Unit)

    /**
     * 连接关闭回调
     * @param callback 关闭回调
     */
    fun onClose(callback: (reason: String) -> Unit)

    /**
     * 监听用户定义的统一状态变化事件
     * @param callback 状态变化回调
     */
    fun onStateChange(callback: (data: UTSJSONObject) -> Unit)

    /**
     * 取消用户定义的事件监听器
     */
    fun offStateChange()

    /**
     * 取消用户定义的事件监听器
     * @param callback 状态变化回调
     */
    fun offStateChange(callback: ((data: UTSJSONObject) -> Unit)?)

    /**
     * 判断当前是否连接
     * @returns 是否已连接
     */
    fun isConnected(): Boolean
}
