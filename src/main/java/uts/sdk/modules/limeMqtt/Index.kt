/*
 * Provides the module's error table and its factory entry points. useMQTT creates a
 * LimeMQTTClientImpl. useMQTTByJs wraps that client in IMQTTClientByJsProxy, registers it with
 * UTSBridge and returns the Int that the registration gives back.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.Map
import io.dcloud.uts.UTSBridge
import io.dcloud.uts._uA

val UniErrorSubject = "lime-mqtt"

// 错误码与错误描述的对应表
val MQTTErrors = Map<Number, String>(_uA(
  _uA(910001, "连接失败（建立MQTT连接时发生的错误）"),
  _uA(910002, "订阅失败（订阅主题时发生的错误）"),
  _uA(910003, "发布失败（消息发布时发生的错误）"),
  _uA(910004, "未连接时操作（在未建立连接的情况下尝试MQTT操作）"),
  _uA(910005, "无效参数（传入的参数不符合要求）"),
  _uA(910006, "达到最大重连次数（自动重连达到配置的最大次数）"),
  _uA(0, "未知")
))

fun useMQTT(): IMQTTClient {
  return LimeMQTTClientImpl()
}

fun useMQTTByJs(): Int {
  val client = useMQTT()
  val clientJsProxy = IMQTTClientByJsProxy(client)
  return UTSBridge.registerJavaScriptClassInstance(clientJsProxy)
}
