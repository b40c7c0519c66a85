/*
 * These tests run the useMQTT client against a real broker whose host:port comes from the
 * mqtt.broker property, defaulting to localhost:1883. Each test instance uses its own topic
 * prefix, so retained messages and wildcards from other runs do not mix in. Clients built here are
 * recorded and disconnected in tearDown. Plain paho clients act as the second party that publishes
 * or subscribes. Every asynchronous result is awaited through Host.awaitUntil, whose boolean is
 * asserted.
 */
package uts.sdk.modules.limeMqtt

import host.Host
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import java.nio.ByteBuffer
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture

// Against the broker named by -Dmqtt.broker (mosquitto on loopback).
@RunWith(RobolectricTestRunner::class)
class LimeMqttTest {
    /**
     * The value is split at the first colon into host and port. A value without a colon makes
     * toInt fail on the host text.
     */
    private val broker = System.getProperty("mqtt.broker", "localhost:1883")
    /**
     * nanoTime makes the prefix differ per test instance, so t + "#" only matches this test's
     * topics.
     */
    private val t = "lime/${System.nanoTime()}/"
    private val clients = mutableListOf<IMQTTClient>()
    private val others = mutableListOf<MqttClient>()

    @Before fun setUp() { Host.activity() }

    @After fun tearDown() {
        // Only clients still connected are disconnected, because some tests end after a disconnect
        // of their own.
        clients.forEach { if (it.isConnected()) it.disconnect(MQTTDisconnectOptions()) }
        others.forEach { it.disconnect(); it.close() }
    }

    private fun options(id: String, ok: MutableList<MQTTSuccessResult>) = MQTTConnectOptions(
        protocol = "tcp://", host = broker.substringBefore(':'), port = broker.substringAfter(':').toInt(),
        clientId = id, success = { ok.add(it) })

    private fun connected(): IMQTTClient {
        val c = useMQTT()
        val ok = mutableListOf<MQTTSuccessResult>()
        c.connect(options("lime${System.nanoTime()}", ok))
        assertTrue(Host.awaitUntil { ok.isNotEmpty() })
        return c.also { clients.add(it) }
    }

    private fun other() = MqttClient("tcp://$broker", MqttClient.generateClientId(), MemoryPersistence())
        .also { it.connect(); others.add(it) }

    /**
     * Waiting for success means the broker holds the subscription before any later publish.
     */
    private fun subscribe(c: IMQTTClient, topic: String, qos: Number?) {
        var done = false
        c.subscribe(MQTTSubscribeOptions(topic = topic, qos = qos, success = { done = true }))
        assertTrue(Host.awaitUntil { done })
    }

    /**
     * Publishes use qos 1 and wait for the success callback, so the message order follows the call
     * order.
     */
    private fun publish(c: IMQTTClient, topic: String, payload: Any) {
        var done = false
        c.publish(MQTTPublishOptions(topic = topic, payload = payload, qos = 1, success = { done = true }))
        assertTrue(Host.awaitUntil { done })
    }

    @Test fun connectReportsStateAndReusesClient() {
        val c = useMQTT()
        val states = mutableListOf<Any?>()
        // The state listener is added before connect, so the first state recorded is the connect's
        // true.
        c.onStateChange { states.add(it["state"]) }
        val ok = mutableListOf<MQTTSuccessResult>()
        val id = "lime${System.nanoTime()}"
        // timeout is set to 5 so the paho options can later be checked for the same number.
        val opts = options(id, ok).apply { timeout = 5 }
        c.connect(opts)
        clients.add(c)
        assertTrue(Host.awaitUntil { ok.isNotEmpty() })
        assertEquals("connect", ok[0].type)
        assertEquals("连接成功", ok[0].info["errMsg"])
        assertEquals(listOf<Any?>(true), states)
        assertTrue(c.isConnected())
        c.connect(opts) // same parameters: the connected client is reused
        // The reuse call answers with a second success result whose errMsg differs from a fresh
        // connect's.
        assertEquals("已连接", ok[1].info["errMsg"])
        // Reflection reads the paho options the client built. The timeout of 5 must arrive
        // unchanged as connectionTimeout.
        val paho = LimeMQTTClientImpl::class.java.getDeclaredField("mqttConnectOptions").apply { isAccessible = true }
        assertEquals(5, (paho.get(c) as MqttConnectOptions).connectionTimeout) // seconds, as given
        var gone = false
        c.disconnect(MQTTDisconnectOptions(success = { gone = true }))
        assertTrue(Host.awaitUntil { gone })
        val again = mutableListOf<MQTTSuccessResult>()
        c.connect(options(id, again)) // same parameters after a disconnect: this call is answered
        assertTrue(Host.awaitUntil { again.isNotEmpty() })
        // The states are recorded in order: connect, disconnect, then connect again.
        assertEquals(listOf<Any?>(true, false, true), states)
    }

    @Test fun newParametersMoveTheClientAndCloseTheOldConnection() {
        // A one-connection loopback server reads the client's first bytes and answers with four
        // fixed bytes. The client accepts those as a successful connect.
        val endpoint = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val peer = CompletableFuture.supplyAsync {
            endpoint.accept().apply { getInputStream().read(ByteArray(256)); getOutputStream().write(byteArrayOf(0x20, 2, 0, 0)) }
        }
        val c = useMQTT().also { clients.add(it) }
        val ok = mutableListOf<MQTTSuccessResult>()
        c.connect(MQTTConnectOptions(protocol = "tcp://", host = "127.0.0.1", port = endpoint.localPort, success = { ok.add(it) }))
        assertTrue(Host.awaitUntil { ok.isNotEmpty() })
        val next = options("lime${System.nanoTime()}", ok)
        c.connect(next); c.connect(next) // twice within the 300 ms build delay
        // The test waits for the success of the new connection. Its errMsg is the fresh-connect
        // text, not the reuse text.
        assertTrue(Host.awaitUntil { ok.size == 2 })
        assertEquals("连接成功", ok[1].info["errMsg"])
        // The 5 s read timeout makes the loop below throw, failing the test, if the first
        // connection stays open.
        val old = peer.get().apply { soTimeout = 5000 }.getInputStream()
        while (old.read() >= 0) Unit // the first connection is closed, not left open
        endpoint.close()
        var answered = false // a password without a username
        c.connect(options("lime${System.nanoTime()}", ok).apply { password = "p"; fail = { answered = true } })
        // Either a fail callback or a third success ends the wait, and the test accepts both
        // outcomes.
        assertTrue(Host.awaitUntil { answered || ok.size == 3 })
    }

    @Test fun messagesFromAnotherClientArrive() {
        val c = connected()
        val got = mutableListOf<MQTTMessage>()
        val cb = { m: MQTTMessage -> got.add(m); Unit }
        c.onMessage(cb)
        val o = other()
        // The retained message is published before the subscribe, so the broker delivers it on
        // subscribing, ahead of the live one.
        o.publish(t + "r", "kept".toByteArray(), 1, true)
        subscribe(c, t + "#", 1)
        o.publish(t + "a", "héllo".toByteArray(), 1, false)
        assertTrue(Host.awaitUntil { got.size == 2 })
        val (r, a) = got
        assertEquals(listOf(t + "r", "kept", true), listOf(r.topic, r.payloadString, r.retained))
        assertEquals(listOf(t + "a", "héllo", 1, false), listOf(a.topic, a.payloadString, a.qos, a.retained))
        // héllo is 6 bytes in UTF-8 because é takes two, so the payload holds the encoded bytes
        // and not 5 chars.
        assertEquals(6, (a.payload as ArrayBuffer).byteLength.toInt())
        val all = mutableListOf<String>()
        c.onMessage { all.add(it.payloadString) }
        // After cb is removed the second listener still hears late, while got stays at the two
        // earlier messages.
        c.offMessage(cb)
        o.publish(t + "a", "late".toByteArray(), 1, false)
        assertTrue(Host.awaitUntil { "late" in all })
        assertEquals(2, got.size)
        o.publish(t + "r", ByteArray(0), 1, true) // clears the retained message
    }

    @Test fun publishesStringAndArrayBuffer() {
        val c = connected()
        val got = mutableListOf<String>()
        // Paho calls this handler on its own thread, so the list is guarded with synchronized.
        other().subscribe(t + "p", 1) { _, m -> synchronized(got) { got.add(String(m.payload)) } }
        publish(c, t + "p", "text")
        // An ArrayBuffer payload must arrive as its bytes, in the same order as the string publish
        // before it.
        publish(c, t + "p", ArrayBuffer.fromByteBuffer(ByteBuffer.wrap("bytes".toByteArray())))
        assertTrue(Host.awaitUntil { got.size == 2 })
        assertEquals(listOf("text", "bytes"), got)
    }

    @Test fun disconnectReportsSuccessAndState() {
        val c = connected()
        val kept = mutableListOf<Any?>()
        val dropped = mutableListOf<Any?>()
        val drop = { s: UTSJSONObject -> dropped.add(s["state"]); Unit }
        c.onStateChange { kept.add(it["state"]) }
        // drop is added and removed before the disconnect, so it must record nothing.
        c.onStateChange(drop)
        c.offStateChange(drop)
        val ok = mutableListOf<MQTTSuccessResult>()
        c.disconnect(MQTTDisconnectOptions(success = { ok.add(it) }))
        assertTrue(Host.awaitUntil { ok.isNotEmpty() })
        assertEquals("disconnect", ok[0].type)
        assertEquals("断开成功", ok[0].info["errMsg"])
        assertEquals(listOf<Any?>(false), kept)
        assertTrue(dropped.isEmpty())
        assertFalse(c.isConnected())
    }

    @Test fun byJsProxyReachesClient() {
        // The JS-facing instance is fetched through the bridge and driven only by its ByJs
        // methods. Host callbacks record each call's arguments.
        val p = UTSBridge.getJavaScriptClassInstance(useMQTTByJs()) as IMQTTClientByJsProxy
        val conn = Host.utsCallback("connect")
        p.connectByJs(MQTTConnectOptionsJSONObject().apply {
            protocol = "tcp://"; host = broker.substringBefore(':'); port = broker.substringAfter(':').toInt()
            success = conn
        })
        assertTrue(Host.awaitUntil { conn.calls.isNotEmpty() } && p.isConnected())
        val msg = Host.utsCallback("message")
        p.onMessageByJs(msg)
        val sub = Host.utsCallback("subscribe")
        p.subscribeByJs(MQTTSubscribeOptionsJSONObject().apply { topic = t + "j"; success = sub })
        assertTrue(Host.awaitUntil { sub.calls.isNotEmpty() })
        p.publishByJs(MQTTPublishOptionsJSONObject().apply { topic = t + "j"; payload = "js" })
        assertTrue(Host.awaitUntil { msg.calls.isNotEmpty() })
        assertEquals("js", (msg.calls[0][0] as MQTTMessage).payloadString)
        val unsub = Host.utsCallback("unsubscribe")
        p.unsubscribeByJs(MQTTUnSubscribeOptionsJSONObject().apply { topic = t + "j"; success = unsub })
        // This is checked without waiting. The unsubscribe success has already been invoked by the
        // time unsubscribeByJs returns.
        assertEquals(1, unsub.calls.size)
        val disc = Host.utsCallback("disconnect")
        p.disconnectByJs(MQTTDisconnectOptionsJSONObject().apply { success = disc })
        assertTrue(Host.awaitUntil { disc.calls.isNotEmpty() } && !p.isConnected())
    }

    @Test fun unsubscribeOneTopicAndTrailingWildcard() {
        val c = connected()
        val got = mutableListOf<String>()
        c.onMessage { got.add(it.topic) }
        // Each topic is subscribed with qos 5, which the qos test shows being clamped.
        listOf("s/1", "s/2", "k", "end").forEach { subscribe(c, t + it, 5) }
        var ok = 0
        // Unsubscribing the filter s/# is expected to stop delivery on both s/1 and s/2, which
        // were subscribed one by one.
        c.unsubscribe(MQTTUnSubscribeOptions(topic = t + "s/#", success = { ok++ }))
        c.unsubscribe(MQTTUnSubscribeOptions(topic = t + "k", success = { ok++ }))
        listOf("s/1", "s/2", "k", "end").forEach { publish(c, t + it, "x") }
        assertTrue(Host.awaitUntil { got.isNotEmpty() })
        assertEquals(listOf(t + "end"), got) // same connection: unsubscribes reach the broker first
        assertEquals(2, ok)
    }

    /**
     * Per topic, the expected message qos is 2 for a subscription asking above 2, and 0 for one
     * asking below 0 or none at all.
     */
    @Test fun qosIsClampedToZeroToTwo() {
        val c = connected()
        val got = mutableMapOf<String, Number>()
        c.onMessage { got[it.topic] = it.qos }
        subscribe(c, t + "hi", 5)
        subscribe(c, t + "lo", -1)
        subscribe(c, t + "none", null)
        listOf("hi", "lo", "none").forEach { publish(c, t + it, "x") }
        assertTrue(Host.awaitUntil { got.size == 3 })
        assertEquals(mapOf(t + "hi" to 2, t + "lo" to 0, t + "none" to 0), got)
    }

    @Test fun failuresGiveFailAndComplete() {
        val errs = mutableListOf<MQTTFailResult>()
        val done = mutableListOf<Any>()
        val fail = { e: MQTTFailResult -> errs.add(e); Unit }
        val complete = { r: Any -> done.add(r); Unit }
        // This client never connected, so all four calls are refused with 910004. Each call
        // invokes fail and then complete with the same result object.
        val idle = useMQTT()
        idle.subscribe(MQTTSubscribeOptions(topic = "x", fail = fail, complete = complete))
        idle.publish(MQTTPublishOptions(topic = "x", payload = "x", fail = fail, complete = complete))
        idle.unsubscribe(MQTTUnSubscribeOptions(topic = "x", fail = fail, complete = complete))
        idle.disconnect(MQTTDisconnectOptions(fail = fail, complete = complete))
        assertEquals(List(4) { 910004 }, errs.map { it.errCode })
        // errMsg joins a prefix naming the method with the text MQTTErrors holds for the code.
        assertEquals("[lime-MQTT] publish: " + MQTTErrors[910004], errs[1].errMsg)
        assertEquals(errs, done)
        errs.clear(); done.clear()
        // paho refuses a wildcard in a published topic
        connected().publish(MQTTPublishOptions(topic = t + "#", payload = "x", fail = fail, complete = complete))
        // The refused publish gives code 910003 and, once again, the same object to complete.
        assertEquals(listOf<Any>(910003), errs.map { it.errCode })
        assertEquals(errs, done)
    }
}
