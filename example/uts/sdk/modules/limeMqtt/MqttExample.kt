package uts.sdk.modules.limeMqtt

import host.Host
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSBridge
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The script side of a page: useMQTTByJs(), then each *ByJs call against the broker in -Dmqtt.broker.
@RunWith(RobolectricTestRunner::class)
class MqttExample {
    @Test fun run() {
        Host.activity()
        val broker = System.getProperty("mqtt.broker", "localhost:1883")
        val id = useMQTTByJs()
        val mqtt = UTSBridge.getJavaScriptClassInstance(id) as IMQTTClientByJsProxy
        println("useMQTTByJs() -> $id")
        mqtt.onStateChangeByJs(Host.utsCallback("state"))
        val connected = Host.utsCallback("connect.success")
        val failed = Host.utsCallback("connect.fail")
        mqtt.connectByJs(MQTTConnectOptionsJSONObject().apply {
            protocol = "tcp://"; host = broker.substringBefore(':'); port = broker.substringAfter(':').toInt()
            success = connected; fail = failed
        })
        Host.awaitUntil { connected.calls.isNotEmpty() || failed.calls.isNotEmpty() }
        if (failed.calls.isNotEmpty()) return println("no broker at $broker")
        println("isConnected: ${mqtt.isConnected()}")
        val msg = Host.utsCallback("message")
        mqtt.onMessageByJs(msg)
        val subscribed = Host.utsCallback("subscribe.success")
        mqtt.subscribeByJs(MQTTSubscribeOptionsJSONObject().apply { topic = "lime/demo/#"; qos = 1; success = subscribed })
        Host.awaitUntil { subscribed.calls.isNotEmpty() }
        mqtt.publishByJs(MQTTPublishOptionsJSONObject().apply {
            topic = "lime/demo/text"; payload = "hello from the page"; qos = 1; success = Host.utsCallback("publish.success")
        })
        mqtt.publishByJs(MQTTPublishOptionsJSONObject().apply {
            topic = "lime/demo/bytes"; payload = ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
            qos = 1; success = Host.utsCallback("publish.success")
        })
        Host.awaitUntil { msg.calls.size >= 2 }
        msg.calls.forEach { (m) -> (m as MQTTMessage).run { println("  $topic: \"$payloadString\" qos=$qos retained=$retained") } }
        mqtt.unsubscribeByJs(MQTTUnSubscribeOptionsJSONObject().apply { topic = "lime/demo/#"; success = Host.utsCallback("unsubscribe.success") })
        val closed = Host.utsCallback("disconnect.success")
        mqtt.disconnectByJs(MQTTDisconnectOptionsJSONObject().apply { success = closed })
        Host.awaitUntil { closed.calls.isNotEmpty() }
        println("isConnected: ${mqtt.isConnected()}")
    }
}
