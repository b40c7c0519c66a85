/*
 * Wraps paho's Android service client in the IMQTTClient interface and reports each result through
 * the caller's own success and fail callbacks. connect compares its parameters with the cached
 * ones: if they match an existing client, it reuses that client, and if they differ, it
 * disconnects the old client and builds a new one after a 300 ms delay. The connect, subscribe and
 * publish listeners post their results to the main dispatcher through runOnUiThread. _isConnected
 * is set only by the connect listener, and subscribe, unsubscribe, publish and disconnect refuse
 * with 910004 while it is false. Messages from every subscription fan out to all registered
 * message callbacks.
 */
package uts.sdk.modules.limeMqtt

import info.mqtt.android.service.MqttAndroidClient

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.replace
import io.dcloud.uts.setTimeout
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toString

import java.nio.ByteBuffer

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * The only connection state lives in the fields below, so each instance drives at most one paho
 * client at a time.
 */
class LimeMQTTClientImpl : IMQTTClient {
    // --- 参数对比缓存 ---
    private var currentProtocol: String? = null
    /**
     * These four fields and currentClientId are written by connect before the delayed build runs,
     * and the next connect compares against them to decide whether to reuse the client.
     */
    private var currentHost: String? = null
    private var currentPort: Number? = null
    private var currentPath: String? = null
    private var currentClientId: String? = null
    /**
     * Topics are added when the broker acknowledges a subscribe and removed by unsubscribe; a '#'
     * unsubscribe matches only against this set.
     */
    private val subscribedTopics = mutableSetOf<String>()
    /**
     * Holds the setTimeout id of the pending client build; -1 means none has been scheduled.
     */
    private var timer: Number = -1;
    private var client: MqttAndroidClient? = null

    private var mqttConnectOptions: MqttConnectOptions? = null

    /**
     * A set, so registering the same function reference twice still delivers each message to it
     * once.
     */
    var messageCallbacks: MutableSet<(message: MQTTMessage) -> Unit> = mutableSetOf()
    /**
     * Only the connect listener's onSuccess sets this true; connectionLost, disconnect and
     * failures reset it.
     */
    var _isConnected: Boolean = false
    /**
     * Stored by disconnect and consumed once by the built client's connectionLost, which clears it
     * after invoking it.
     */
    var disconnectSuccess: ((res: MQTTSuccessResult) -> Unit)? = null;
    override fun isConnected(): Boolean = _isConnected
    /**
     * True from the start of a build or reconnect until the connect listener answers, so a
     * repeated connect with unchanged parameters does not start a second attempt.
     */
    var _isConnecting: Boolean = false;
    private var stateChangeCallbacks = mutableSetOf<(state: UTSJSONObject) -> Unit>()
    /**
     * 推入主线程
     */
    internal fun runOnUiThread(callback: () -> Unit) {
        try {
            // 尝试使用 UTS 的主线程调度器
            UTSAndroid.getDispatcher("main").async({ _ -> callback() }, null)
        } catch (e: Throwable) {
            console.error("Run on UI thread error:", e)
            // If scheduling on the main dispatcher throws, the callback runs at once on the
            // calling thread instead of being dropped.
            callback()
        }
    }
    /**
     * 框架内部同步断开
     */
    private fun disconnectSync() {
        try {
            client?.disconnect();
        } catch (e: Throwable) {
            console.error("DisconnectSync error:", e)
        }
        finally{
            // Reset in finally so the flags are false even when paho's disconnect throws.
            _isConnected = false
            _isConnecting = false
        }
    }
    /**
     * Replaced on every build; the reuse path in connect passes the latest instance, and it reads
     * each call's options from the token's user context.
     */
    var connectListen: IMqttActionListener? = null;
    var messageListen: IMqttMessageListener? = null;
    var subscribeActionListener: IMqttActionListener? = null;
    var mqttCallback: MqttCallback? = null
    override fun connect(options: MQTTConnectOptions) {
        // 提取当前请求参数
        val protocol = options.protocol ?: "wss://"
        val host = options.host
        val port = options.port
        val path = options.path ?: ""
        // A generated id differs on every call, so omitting clientId makes the comparison below
        // fail and a new client is built each time.
        val clientId = options.clientId ?: generateClientId()

        // 构造唯一标识符
        val uri = "${protocol}${host}:${port.toString(10)}${path}"

        // 横向对比：如果核心参数完全没变，且客户端已存在
        if (currentProtocol == protocol &&
            currentHost == host &&
            numberEquals(currentPort, port) &&
            currentPath == path &&
            currentClientId == clientId &&
            client != null) {

            // Already connected: success is answered at once with no network call, and fail and
            // complete are not invoked.
            if (_isConnected) {
                options.success?.invoke(MQTTSuccessResult(
                        type = "connect",
                        info = _uO("errMsg" to "已连接"),
                        timestamp = Date.now()
                ))
            } else if (!_isConnecting) {
                console.log("[MQTT] 参数未变更，复用现有客户端进行重连");
                // This call's options ride along as the token's user context, so the listener
                // answers this call's success and fail.
                client?.connect(mqttConnectOptions!!, options, connectListen!!)
                // Set after connect returns; the listener clears it again on success or failure.
                _isConnecting = true
            }
            // When a connect is already in flight, this call returns without invoking any of its
            // callbacks.
            return
        }

        this.currentProtocol = protocol
        this.currentHost = host
        this.currentPort = port
        this.currentPath = path
        this.currentClientId = clientId
        // Cancels a client build still waiting on its 300 ms delay, so of several quick connect
        // calls with new parameters only the last one builds a client.
        clearTimeout(timer)
        // The previous client is disconnected before a new one is built, so its connection does
        // not stay open; its callback goes first, so its loss cannot reach the new client's state.
        client?.setCallback(null)
        // This clears both flags, so _isConnecting is set back right after; otherwise an identical
        // call during the delay would reconnect the old, disconnected client.
        disconnectSync()
        _isConnecting = true

        // The build runs 300 ms later; until then client still refers to the old instance.
        timer = setTimeout(fun () {
            // A fresh options object per build; the reuse branch in connect later passes this same
            // object.
            mqttConnectOptions = MqttConnectOptions();
            mqttConnectOptions?.setAutomaticReconnect(options.reconnect ?: false);
            // cleanSession false, so the broker keeps the session for this clientId across
            // reconnects.
            mqttConnectOptions?.setCleanSession(false);
            // In seconds, as keepalive; an absent timeout keeps paho's 30 s.
            mqttConnectOptions?.setConnectionTimeout((options.timeout ?: 30).toInt())
            // Seconds; defaults to 60 when options.keepalive is absent.
            mqttConnectOptions?.setKeepAliveInterval((options.keepalive ?: 60).toInt())

            // 构造 Paho 客户端
            if (options.username != null && options.username != "" && options.password != null) {
                mqttConnectOptions?.setUserName(options.username!!)
            }
            if (options.password != null) {
                mqttConnectOptions?.setPassword(options.password!!.toCharArray())
            }
            // Every parameter change builds a new client; the previous one was disconnected above.
            client = MqttAndroidClient(UTSAndroid.appContext!!, uri, clientId)
            _isConnected = false;
            try {

                // 设置回调
                mqttCallback = object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) {
                        runOnUiThread {
                            // updateState runs before the flag changes because it compares against
                            // isConnected(); reversing the order would hide the change from state
                            // listeners.
                            updateState(false)
                            _isConnected = false
                            _isConnecting = false;
                            if (disconnectSuccess != null) {
                                disconnectSuccess?.invoke(MQTTSuccessResult(
                                        type = "disconnect",
                                        info = _uO(
                                                "errMsg" to "断开成功",
                                                "uri" to uri,
                                                "reconnect" to (options.reconnect ?: false)
                                        ),
                                        timestamp = Date.now()
                                ))
                            }
                            disconnectSuccess = null;
                        }
                    }

                    // Left empty on purpose, since each subscribe passes its own
                    // IMqttMessageListener.
                    override fun messageArrived(topic: String, message: MqttMessage) {
                        // 订阅消息由 IMqttMessageListener 处理，此处通常为空
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken) {}
                }

                // 连接监听
                connectListen = object : IMqttActionListener {
                    override fun onSuccess(token: IMqttToken) {
                        runOnUiThread {
                            // Runs before _isConnected flips, so state listeners receive {state:
                            // true} for this transition.
                            updateState(true)
                            _isConnected = true
                            _isConnecting = false;
                            (token.userContext as MQTTConnectOptions).success?.invoke(MQTTSuccessResult(
                                    type = "connect",
                                    info = _uO("errMsg" to "连接成功"),
                                    timestamp = Date.now()
                            ))
                        }

                    }

                    // Both connect paths start with _isConnected false, so the updateState(false)
                    // here normally emits no state event.
                    override fun onFailure(token: IMqttToken, exception: Throwable) {
                        runOnUiThread {
                            // 通过 fail 回调返回错误对象，并打印错误日志
                            val errorResult = MQTTFailResultImpl(910001, "connect");
                            (token.userContext as MQTTConnectOptions).fail?.invoke(errorResult);
                            updateState(false);
                            _isConnected = false;
                            _isConnecting = false;
                            console.error("[lime-MQTT Error 910001] 连接异常: ${exception.message}");
                        }
                    }
                }
                // The callback is installed before connecting, so a loss right after the
                // connection opens still reaches this instance.
                client?.setCallback(mqttCallback!!)
                client?.connect(mqttConnectOptions!!, options, connectListen!!)
            } catch (e: Throwable) {
                val errorResult = MQTTFailResultImpl(910001, "connect");
                options.fail?.invoke(errorResult);
                _isConnected = false;
                _isConnecting = false;
                console.error("[lime-MQTT Error 910001] 连接异常: ${e.message}");
            }

        }, 300);

    }

    /**
     * Fires only on a real change. Example: with the flag true, updateState(false) sends {state:
     * false, timestamp}, while updateState(true) sends nothing.
     */
    internal fun updateState(newState: Boolean) {
        if (newState != isConnected()) {
            val info = _uO(
                    "state" to newState,
                    "timestamp" to Date.now()
            )
            stateChangeCallbacks.forEach { it.invoke(info) }
        }
    }

    /**
     * complete is invoked only on the failure paths; the success path never calls it.
     */
    override fun disconnect(options: MQTTDisconnectOptions) {
        if (client == null || !_isConnected) {
            val error = MQTTFailResultImpl(910004, "disconnect");
            options.fail?.invoke(error);
            options.complete?.invoke(error);
            return
        }

        try {
            // Stored before disconnecting so the client's connectionLost callback can report to
            // this caller.
            disconnectSuccess = options.success;
            client?.disconnect();
            // Called before the flag is cleared, so state listeners see the true-to-false change.
            updateState(false);
            _isConnected = false;
            _isConnecting = false;
        } catch (e: Throwable) {
            // This path reports error code 0, unlike the 910004 used when not connected.
            val errorResult = MQTTFailResultImpl(0, "disconnect");
            options.fail?.invoke(errorResult);
            options.complete?.invoke(errorResult);
            console.error("Disconnect error:", e);
        }
    }

    override fun subscribe(options: MQTTSubscribeOptions) {
        if (client == null || !_isConnected) {

            val error = MQTTFailResultImpl(910004, "subscribe");
            options.fail?.invoke(error);
            options.complete?.invoke(error)
            return
        }

        // The clamped value is both sent to the broker and attached to every delivered message as
        // its qos.
        val qos = normalizeQos(options.qos)

        // 定义消息监听器（处理到达的消息）
        val listener = object : IMqttMessageListener {
            override fun messageArrived(topic: String, mqttMessage: MqttMessage) {
                val message = MQTTMessage(
                        topic = topic,
                        payload = ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(mqttMessage.payload)),
                        payloadString = mqttMessage.payload.toString(Charsets.UTF_8),
                        qos = qos,
                        retained = mqttMessage.isRetained
                )
                runOnUiThread {
                    messageCallbacks.forEach { callback -> callback.invoke(message) }
                }
            }
        }

        // 定义订阅动作监听器
        val listenerSubscribe = object : IMqttActionListener {
            override fun onSuccess(token: IMqttToken) {
                // Recorded as soon as the broker acknowledges, before the success callback is
                // posted to the main dispatcher.
                subscribedTopics.add(options.topic);
                runOnUiThread {
                    options.success?.invoke(MQTTSuccessResult(
                            type = "subscribe",
                            info = _uO(
                                    "topic" to options.topic,
                                    "qos" to options.qos,
                                    "errMsg" to "订阅成功"
                            ),
                            timestamp = Date.now()
                    ))
                }
            }

            override fun onFailure(token: IMqttToken, exception: Throwable) {
                runOnUiThread {
                    val error = MQTTFailResultImpl(910002, "subscribe", exception.message);
                    options.fail?.invoke(error);
                    options.complete?.invoke(error);
                }
            }
        }

        // The null check at the top makes the non-null assertion hold here, and no user context is
        // attached to the token.
        client!!.subscribe(
                options.topic,
                qos,
                null,
                listenerSubscribe,
                listener
        );
    }

    override fun unsubscribe(options: MQTTUnSubscribeOptions) {
        if (client == null || !_isConnected) {
            val error = MQTTFailResultImpl(910004, "unsubscribe");
            options.fail?.invoke(error);
            options.complete?.invoke(error)
            return
        }

        try {
            val targetTopic = options.topic
            val topicsToRemove = mutableListOf<String>()

            // A trailing '#' is stripped and used as a prefix. For "a/#" the prefix is "a/", which
            // matches recorded "a/b", "a/c/d" and "a/#" itself; if no recorded topic matches,
            // nothing is sent to the broker.
            if (targetTopic.contains("#")) {
                val prefix = targetTopic.replace(UTSRegExp("#$"), "")
                subscribedTopics.forEach {
                    if (it.startsWith(prefix)) {
                        topicsToRemove.add(it)
                    }
                }
            } else {
                // A plain topic is sent to the broker as given, even when it was never recorded.
                topicsToRemove.add(targetTopic)
            }

            if (topicsToRemove.isNotEmpty()) {
                // No listener is attached, so the success reported below follows the call's return
                // rather than a broker acknowledgement.
                client?.unsubscribe(topicsToRemove.toTypedArray())
            }

            topicsToRemove.forEach { subscribedTopics.remove(it) }
            options.success?.invoke(MQTTSuccessResult(
                    type = "unsubscribe",
                    info = _uO(
                            "topic" to options.topic,
                            "errMsg" to "取消订阅"
                    ),
                    timestamp = Date.now()
            ))
        } catch (e: Throwable) {
            val error = MQTTFailResultImpl(910002, "unsubscribe");
            options.fail?.invoke(error);
            options.complete?.invoke(error);
            console.error("unsubscribe error:", e)
        }
    }

    override fun publish(options: MQTTPublishOptions) {
        if (client == null || !_isConnected) {
            val error = MQTTFailResultImpl(910004, "publish")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }

        try {
            val qos = normalizeQos(options.qos)

            // UTS 安卓端 Payload 处理
            val payloadBytes: ByteArray = when (val p = options.payload) {
                is String -> p.toByteArray(Charsets.UTF_8)
                else -> (p as ArrayBuffer).toByteBuffer().array()

            }

            val message = MqttMessage(payloadBytes).apply {
                this.qos = qos
                // Defaults to non-retained when options.retained is absent.
                this.isRetained = options.retained ?: false
            }

            val publishListener = object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken) {
                    runOnUiThread {
                        options.success?.invoke(MQTTSuccessResult(
                                type = "publish",
                                info = _uO(
                                        "topic" to options.topic,
                                        "errMsg" to "发布成功"
                                ),
                                timestamp = Date.now()
                        ))
                    }
                }

                override fun onFailure(token: IMqttToken, exception: Throwable) {
                    runOnUiThread {
                        val error = MQTTFailResultImpl(910003, "publish", exception.message);
                        options.fail?.invoke(error);
                        options.complete?.invoke(error);
                    }
                }
            }

            // The publish listener answers asynchronously; only exceptions thrown by this call
            // itself reach the catch.
            client?.publish(options.topic, message, null, publishListener);

        } catch (e: Throwable) {
            val error = MQTTFailResultImpl(910003, "publish");
            options.fail?.invoke(error);
            options.complete?.invoke(error);
        }
    }

    /**
     * Every callback registered here receives messages from all subscriptions, not only those made
     * after it was registered.
     */
    override fun onMessage(callback: (message: MQTTMessage) -> Unit) {
        messageCallbacks.add(callback)
    }

    override fun offMessage() {
        offMessage(null)
    }

    /**
     * Passing null removes all message callbacks; otherwise only the given reference is removed.
     */
    override fun offMessage(callback: ((message: MQTTMessage) -> Unit)?) {
        if (callback == null) {
            messageCallbacks.clear()
        } else {
            messageCallbacks.remove(callback)
        }
    }

    // 状态变化监听
    override fun onStateChange(callback: (state: UTSJSONObject) -> Unit) {
        stateChangeCallbacks.add(callback)
    }

    override fun offStateChange() {
        offStateChange(null)
    }
    /**
     * Passing null removes all state listeners; otherwise only the given reference is removed.
     */
    override fun offStateChange(callback: ((state: UTSJSONObject) -> Unit)?) {
        if (callback == null) {
            stateChangeCallbacks.clear()
        } else {
            stateChangeCallbacks.remove(callback)
        }
    }

    // 连接生命周期
    override fun onSuccess(callback: (success: MQTTSuccessResult) -> Unit) {
        // 连接成功回调已在 connect 的 success 中处理
    }
    /**
     * The callback is discarded, and errors reach callers only through each method's own fail
     * callback.
     */
    override fun onFailure(callback: (error: MQTTFailResult) -> Unit) {
        // 错误回调已在各方法的 fail 中处理
    }
    /**
     * The callback is discarded, and disconnection is reported through state listeners and
     * disconnect's success.
     */
    override fun onClose(callback: (code: String) -> Unit) {
        // 关闭通常通过 onStateChange 或者 disconnect 的 success 处理
    }

    /**
     * Example: Math.random() as "0.4fzyo82mvyr" in base 36 gives substring(2, 8) = "4fzyo8",
     * producing "paho_<ms>_4fzyo8".
     */
    private fun generateClientId(): String {
        return "paho_${Date.now().toString(10)}_${Math.random().toString(36).substring(2, 8)}"
    }

    /**
     * Clamps the value to 0..2 and truncates it: null gives 0, -1 gives 0, 5 gives 2 and 1.7 gives
     * 1.
     */
    private fun normalizeQos(qos: Number?): Int {
        return Math.max(0, Math.min(qos ?: 0, 2)).toInt()
    }
}
