// Stand-in for the Android MQTT service's client (info.mqtt.android.service.MqttAndroidClient):
// hands each call on to paho's MqttAsyncClient with in-memory persistence.
package info.mqtt.android.service

import android.content.Context
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(context: Context, serverURI: String, clientId: String) {
    /**
     * In-memory persistence in this app's process keeps no in-flight messages across restarts,
     * unlike the real client, which works through an Android service with a database store.
     */
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private var callback: MqttCallback? = null

    fun setCallback(callback: MqttCallback?) {
        this.callback = callback
        client.setCallback(callback)
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener): IMqttToken =
        client.connect(options, userContext, listener)

    fun subscribe(topic: String, qos: Int, userContext: Any?, actionListener: IMqttActionListener,
                  messageListener: IMqttMessageListener): IMqttToken =
        client.subscribe(topic, qos, userContext, actionListener, messageListener)

    fun unsubscribe(topics: Array<String>): IMqttToken = client.unsubscribe(topics)

    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener): IMqttDeliveryToken =
        client.publish(topic, message, userContext, listener)

    /** A completed disconnect is reported through the callback's connectionLost(null). */
    fun disconnect(): IMqttToken = client.disconnect(null, object : IMqttActionListener {
        override fun onSuccess(token: IMqttToken) { callback?.connectionLost(null) }
        override fun onFailure(token: IMqttToken, exception: Throwable) {}
    })
}
