/*
 * Adapts an IMQTTClient so it can be called from the JavaScript side. Each *ByJs method copies the
 * fields of a JSON-object option type into the matching native option type and wraps its
 * UTSCallback success, fail and complete members in Kotlin lambdas. It then passes the result to
 * the wrapped client. Listener methods instead cache a typed Kotlin function on the UTSCallback's
 * fnJS field and register that function, so a later off call with the same UTSCallback passes the
 * very same function object. The wrapped client is the only state, and it is set once in the
 * constructor.
 */
package uts.sdk.modules.limeMqtt

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class IMQTTClientByJsProxy(ins: IMQTTClient) {

    /**
     * Wrapped client. It is assigned in init from the constructor argument, so it is set before
     * any method can read it.
     */
    open lateinit var __instance: IMQTTClient
    init {
        this.__instance = ins
    }

    /**
     * isConnected 判断当前是否连接
     * @returns 是否已连接
     */
    open fun isConnected(): Boolean {
        // Answers straight from the wrapped client, with nothing cached here.
        return __instance.isConnected()
    }

    /**
     * 建立服务器链接
     * @param options MQTT服务器连接选项 (JSON对象形式)
     */
    open fun connectByJs(options: MQTTConnectOptionsJSONObject) {
        // Each lambda forwards its result to the JS callback only when that callback is present. A
        // null success, fail or complete is skipped by the safe call instead of throwing.
        val nativeOptions = MQTTConnectOptions(
            protocol = options.protocol,
            path = options.path,
            clientId = options.clientId,
            host = options.host,
            port = options.port,
            username = options.username,
            password = options.password,
            useSSL = options.useSSL,
            keepalive = options.keepalive,
            timeout = options.timeout,
            reconnect = options.reconnect,
            success = { result: MQTTSuccessResult -> 
                options.success?.invoke(result)
            },
            fail = { error: MQTTFailResult -> 
                options.fail?.invoke(error)
            },
            complete = { result: Any -> 
                options.complete?.invoke(result)
            }
        )
        __instance.connect(nativeOptions)
    }

    /**
     * 断开服务器链接
     * @param options 断开选项 (JSON对象形式)
     */
    open fun disconnectByJs(options: MQTTDisconnectOptionsJSONObject) {
        val nativeOptions = MQTTDisconnectOptions(
            success = { result: MQTTSuccessResult -> 
                options.success?.invoke(result)
            },
            fail = { error: MQTTFailResult -> 
                options.fail?.invoke(error)
            },
            complete = { result: Any -> 
                options.complete?.invoke(result)
            }
        )
        __instance.disconnect(nativeOptions)
    }

    /**
     * subscribe 主题订阅
     * @param options 订阅选项 (JSON对象形式)
     */
    open fun subscribeByJs(options: MQTTSubscribeOptionsJSONObject) {
        // Follows the same copy-and-forward pattern as connectByJs. Topic and qos are passed
        // through unchanged.
        val nativeOptions = MQTTSubscribeOptions(
            topic = options.topic,
            qos = options.qos,
            success = { result: MQTTSuccessResult -> 
                options.success?.invoke(result)
            },
            fail = { error: MQTTFailResult -> 
                options.fail?.invoke(error)
            },
            complete = { result: Any -> 
                options.complete?.invoke(result)
            }
        )
        __instance.subscribe(nativeOptions)
    }

    /**
     * unsubscribe 取消订阅
     * @param options 取消订阅选项 (JSON对象形式)
     */
    open fun unsubscribeByJs(options: MQTTUnSubscribeOptionsJSONObject) {
        val nativeOptions = MQTTUnSubscribeOptions(
            topic = options.topic,
            qos = options.qos,
            success = { result: MQTTSuccessResult -> 
                options.success?.invoke(result)
            },
            fail = { error: MQTTFailResult -> 
                options.fail?.invoke(error)
            },
            complete = { result: Any -> 
                options.complete?.invoke(result)
            }
        )
        __instance.unsubscribe(nativeOptions)
    }

    /**
     * publish 发布消息
     * @param options 发布选项 (JSON对象形式)
     */
    open fun publishByJs(options: MQTTPublishOptionsJSONObject) {
        // Besides topic and qos, publish also copies payload and retained before forwarding.
        val nativeOptions = MQTTPublishOptions(
            topic = options.topic,
            payload = options.payload,
            qos = options.qos,
            retained = options.retained,
            success = { result: MQTTSuccessResult -> 
                options.success?.invoke(result)
            },
            fail = { error: MQTTFailResult -> 
                options.fail?.invoke(error)
            },
            complete = { result: Any -> 
                options.complete?.invoke(result)
            }
        )
        __instance.publish(nativeOptions)
    }

    /**
     * 设置接收消息的回调
     * @param callback 消息回调 (使用UTSCallback)
     */
    open fun onMessageByJs(callback: UTSCallback) {
        // 复用 callback 上缓存的函数包装，没有时才新建
        if (callback.fnJS == null) {
            // Caching the wrapper on fnJS keeps one function identity per UTSCallback.
            // offMessageByJs reuses this same object rather than building a new one, so a client
            // that removes listeners by identity receives a matching reference.
            callback.fnJS = fun(message: MQTTMessage) {
                callback.invoke(message)
            }
        }
        __instance.onMessage(callback.fnJS as (message: MQTTMessage) -> Unit)
    }

    /**
     * offMessage 取消接收消息的回调
     */
    open fun offMessageByJs() {
        // Forwards with no argument, so the wrapped client decides which message listeners are
        // removed.
        __instance.offMessage()
    }

    /**
     * offMessage 取消接收消息的回调
     * @param callback 消息回调 (使用UTSCallback)
     */
    open fun offMessageByJs(callback: UTSCallback?) {
        // A null callback gives a null function, which is passed on as is. A non-null one gets the
        // wrapper already cached by onMessageByJs, or a new one cached now if the callback was
        // never registered.
        val function = callback?.let { cb: UTSCallback -> 
            if (cb.fnJS == null) {
                cb.fnJS = fun(message: MQTTMessage) {
                    cb.invoke(message)
                }
            }
            cb.fnJS as (message: MQTTMessage) -> Unit
        }
        __instance.offMessage(function)
    }

    /**
     * 连接成功回调
     * @param callback 连接成功回调 (使用UTSCallback)
     */
    open fun onSuccessByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            // Same fnJS caching as onMessageByJs, typed for connection success results.
            callback.fnJS = fun(result: MQTTSuccessResult) {
                callback.invoke(result)
            }
        }
        __instance.onSuccess(callback.fnJS as (res: MQTTSuccessResult) -> Unit)
    }

    /**
     * 连接错误回调
     * @param callback 错误回调 (使用UTSCallback)
     */
    open fun onFailureByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            callback.fnJS = fun(result: MQTTFailResult) {
                callback.invoke(result)
            }
        }
        __instance.onFailure(callback.fnJS as (res: MQTTFailResult) -> Unit)
    }

    /**
     * 连接关闭回调
     * @param callback 关闭回调 (使用UTSCallback)
     */
    open fun onCloseByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            // Same caching pattern, here for the close reason string.
            callback.fnJS = fun(reason: String) {
                callback.invoke(reason)
            }
        }
        __instance.onClose(callback.fnJS as (reason: String) -> Unit)
    }

    /**
     * 监听用户定义的统一状态变化事件
     * @param callback 状态变化回调 (使用UTSCallback)
     */
    open fun onStateChangeByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            callback.fnJS = fun(data: UTSJSONObject) {
                callback.invoke(data)
            }
        }
        __instance.onStateChange(callback.fnJS as (res: UTSJSONObject) -> Unit)
    }

    /**
     * 取消用户定义的事件监听器
     */
    open fun offStateChangeByJs() {
        __instance.offStateChange()
    }

    /**
     * 取消用户定义的事件监听器
     * @param callback 状态变化回调 (使用UTSCallback)
     */
    open fun offStateChangeByJs(callback: UTSCallback?) {
        // Mirrors offMessageByJs: null passes through, and otherwise the cached state-change
        // wrapper is reused or created.
        val function = callback?.let { cb: UTSCallback -> 
            if (cb.fnJS == null) {
                cb.fnJS = fun(data: UTSJSONObject) {
                    cb.invoke(data)
                }
            }
            cb.fnJS as (res: UTSJSONObject) -> Unit
        }
        __instance.offStateChange(function)
    }
}
