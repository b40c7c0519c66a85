/*
 * Plays a page's script side against an MQTT broker. The flow gets a client id from useMQTTByJs,
 * resolves it through UTSBridge and connects to the host:port in -Dmqtt.broker. It then
 * subscribes, publishes a text and a byte payload, unsubscribes and disconnects. Each step
 * registers Printer callbacks, and Host.awaitUntil polls their call lists before the next step.
 * When connect does not succeed, the test prints a notice and returns without failing.
 */
package uts.sdk.modules.limeMqtt

import host.Host
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The script side of a page: useMQTTByJs(), then each *ByJs call against the broker in -Dmqtt.broker.
@RunWith(RobolectricTestRunner::class)
class MqttExample {
    // A page's callback that prints what it gets in readable form.
    class Printer(private val name: String) : UTSCallback() {
        /**
         * Holds each call's first argument. The awaits below poll its size.
         */
        val calls = mutableListOf<Any?>()
        override fun invoke(vararg args: Any?): Any? {
            // Only args[0] is shown. MQTTMessage payloads are cast to ArrayBuffer to print their
            // byte length.
            println("$name: " + when (val v = args[0]) {
                is MQTTSuccessResult -> "${v.type} ${v.info}"
                is MQTTFailResult -> "${v.errCode} ${v.errMsg}"
                is MQTTMessage -> "${v.topic} \"${v.payloadString}\" ${(v.payload as ArrayBuffer).byteLength} bytes" +
                    " qos=${v.qos} retained=${v.retained}"
                else -> "$v"
            })
            // Returns add's result, which is true for a list.
            return calls.add(args[0])
        }
    }

    @Test fun run() {
        Host.activity()
        val broker = System.getProperty("mqtt.broker", "localhost:1883")
        val id = useMQTTByJs()
        val mqtt = UTSBridge.getJavaScriptClassInstance(id) as IMQTTClientByJsProxy
        println("useMQTTByJs() -> $id")
        mqtt.onStateChangeByJs(Host.utsCallback("state"))
        val connected = Printer("connect.success")
        val failed = Printer("connect.fail")
        mqtt.connectByJs(MQTTConnectOptionsJSONObject().apply {
            // The broker string is split at the first ':', so "localhost:1883" gives host
            // "localhost" and port 1883. A non-numeric port throws NumberFormatException.
            protocol = "tcp://"; host = broker.substringBefore(':'); port = broker.substringAfter(':').toInt()
            success = connected; fail = failed
        })
        // Waits up to awaitUntil's default 5000 ms for either callback.
        Host.awaitUntil { connected.calls.isNotEmpty() || failed.calls.isNotEmpty() }
        // return println(...) returns Unit and ends the test early without failing.
        if (connected.calls.isEmpty()) return println("no broker at $broker")
        println("isConnected: ${mqtt.isConnected()}")
        val msg = Printer("message")
        mqtt.onMessageByJs(msg)
        val subscribed = Printer("subscribe.success")
        // The '#' wildcard covers both lime/demo/text and lime/demo/bytes, so both publishes come
        // back through msg.
        mqtt.subscribeByJs(MQTTSubscribeOptionsJSONObject().apply { topic = "lime/demo/#"; qos = 1; success = subscribed })
        Host.awaitUntil { subscribed.calls.isNotEmpty() }
        mqtt.publishByJs(MQTTPublishOptionsJSONObject().apply {
            topic = "lime/demo/text"; payload = "hello from the page"; qos = 1; success = Printer("publish.success")
        })
        // The first message must arrive before the second publish, so the counts 1 and 2 match the
        // publishes in order.
        Host.awaitUntil { msg.calls.size == 1 }
        mqtt.publishByJs(MQTTPublishOptionsJSONObject().apply {
            // Wraps the 5 bytes of "bytes" in an ArrayBuffer instead of a string payload.
            topic = "lime/demo/bytes"; payload = ArrayBuffer.fromByteBuffer(ByteBuffer.wrap("bytes".toByteArray()))
            qos = 1; success = Printer("publish.success")
        })
        Host.awaitUntil { msg.calls.size == 2 }
        mqtt.unsubscribeByJs(MQTTUnSubscribeOptionsJSONObject().apply { topic = "lime/demo/#"; success = Printer("unsubscribe.success") })
        val closed = Printer("disconnect.success")
        mqtt.disconnectByJs(MQTTDisconnectOptionsJSONObject().apply { success = closed })
        Host.awaitUntil { closed.calls.isNotEmpty() }
        // Read after disconnect's success callback, to compare with the value printed after
        // connect.
        println("isConnected: ${mqtt.isConnected()}")
    }
}
