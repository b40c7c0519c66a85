/*
 * Adapts JS-facing callback and option objects to the Kotlin listener, callback and options types
 * that the inherited IM methods take. Each ByJs method wraps the JS object's optional function
 * fields in lambdas, builds the matching Kotlin object and hands it to the base-class method with
 * the same role. Events and results then flow from the base class through those lambdas back to
 * the JS functions, each as a Map passed on unchanged. The state queries return the base result
 * directly. The class declares no fields, so each call depends only on its arguments and the
 * inherited state.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import io.dcloud.uts.Map

open class zhAliVCInteractionMessageByJs : zhAliVCInteractionMessage() {
    /**
     * js适配的设置登录回调监听器（登录状态回调）
     */
    fun setImLoginCallbacListenerByJs(callback: ImLoginCallbacListenerJSONObject) {
        // A new listener is built on every call. Each lambda captures this callback object and
        // reads its handler field only when the event fires.
        setImLoginCallbacListener(
            ImLoginCallbacListener(
                onConnecting = fun() {
                    // Because of the safe call, a handler left unset on the JS object drops this
                    // event without raising an error.
                    callback.onConnecting?.invoke()
                },
                onConnectSuccess = fun() {
                    callback.onConnectSuccess?.invoke()
                },
                onConnectFailed = fun(error: Map<String, Any>) {
                    callback.onConnectFailed?.invoke(error)
                },
                onDisconnect = fun(event: Map<String, Any>) {
                    callback.onDisconnect?.invoke(event)
                },
                onTokenExpired = fun(event: Map<String, Any>) {
                    callback.onTokenExpired?.invoke(event)
                },
                onLinkStateEvent = fun(event: Map<String, Any>) {
                    // Each event's map is forwarded unchanged, whatever it holds.
                    callback.onLinkStateEvent?.invoke(event)
                },
                onReconnectSuccess = fun(event: Map<String, Any>) {
                    callback.onReconnectSuccess?.invoke(event)
                }
            )
        )
    }


    /**
     * js适配的设置消息回调监听器
     */
    fun setImMessageCallbackListenerByJs(callback: ImMessageCallbackListenerJSONObject) {
        // The three message events follow the same forwarding pattern: each map reaches JS
        // unchanged, and unset handlers are skipped.
        setImMessageCallbackListener(
            ImMessageCallbackListener(
                onRecvC2cMessage = fun(res: Map<String, Any>) {
                    callback.onRecvC2cMessage?.invoke(res)
                },
                onRecvGroupMessage = fun(res: Map<String, Any>) {
                    callback.onRecvGroupMessage?.invoke(res)
                },
                onDeleteGroupMessage = fun(event: Map<String, Any>) {
                    callback.onDeleteGroupMessage?.invoke(event)
                }
            )
        )
    }

    /**
     * js适配的设置群信息回调监听器
     */
    fun setImGroupCallbackListenerByJs(callback: ImGroupCallbackListenerJSONObject) {
        // The four group events are forwarded in the same way.
        setImGroupCallbackListener(
            ImGroupCallbackListener(
                onMemberChange = fun(event: Map<String, Any>) {
                    callback.onMemberChange?.invoke(event)
                },
                onExit = fun(event: Map<String, Any>) {
                    callback.onExit?.invoke(event)
                },
                onMuteChange = fun(event: Map<String, Any>) {
                    callback.onMuteChange?.invoke(event)
                },
                onInfoChange = fun(event: Map<String, Any>) {
                    callback.onInfoChange?.invoke(event)
                }
            )
        )
    }

    /**
     * 初始化IM
     */
    fun ImInitByJs(options: ImInitOptionsJSONObject, callback: mImCallbackJSONObject?) {
        // The three option fields go into ImInitOptions by position, so their order here must
        // match that constructor. A null JS callback becomes a null mImCallback rather than an
        // empty wrapper, which leaves the base method to handle the case of having no callback.
        ImInit(
            ImInitOptions(options.deviceId, options.appId, options.appSign),
            if (callback != null) mImCallback(
                onSuccess = fun(result: Map<String, Any>) {
                    callback.onSuccess?.invoke(result)
                },
                onFailure = fun(error: Map<String, Any>) {
                    callback.onFailure?.invoke(error)
                }
            )
            else null
        )
    }

    /**
     * IM登录
     */
    fun ImLoginByJs(options: ImLoginOptionsJSONObject, callback: mImCallbackJSONObject?) {
        // The six login fields are also passed by position, in this order: userId, userExtension,
        // nonce, timestamp, role, token.
        ImLogin(
            ImLoginOptions(
                options.userId, options.userExtension, options.nonce, options.timestamp, options.role, options.token
            ),
            if (callback != null) mImCallback(
                onSuccess = fun(result: Map<String, Any>) {
                    callback.onSuccess?.invoke(result)
                },
                onFailure = fun(error: Map<String, Any>) {
                    callback.onFailure?.invoke(error)
                }
            )
            else null
        )
    }

    /**
     * IM退出登录
     */
    fun ImLogoutByJs(callback: mImCallbackJSONObject?) {
        // Logout takes no options. Only the callback is adapted, and it follows the same null rule
        // as ImInitByJs.
        ImLogout(
            if (callback != null) mImCallback(
                onSuccess = fun(result: Map<String, Any>) {
                    callback.onSuccess?.invoke(result)
                },
                onFailure = fun(error: Map<String, Any>) {
                    callback.onFailure?.invoke(error)
                }
            )
            else null
        )
    }

    /**
     * IM销毁实例
     */
    fun ImunInitByJs() {
        // This is a plain pass-through with no callback, so the JS side gets no outcome back from
        // this call.
        ImunInit()
    }

    /**
     * 加群
     */
    fun joinGroupByJs(groupId: String, callback: mImCallbackJSONObject?) {
        // The group id is forwarded unchanged, and the callback is adapted as in ImInitByJs.
        joinGroup(groupId, if (callback != null) mImCallback(
            onSuccess = fun(result: Map<String, Any>) {
                callback.onSuccess?.invoke(result)
            },
            onFailure = fun(error: Map<String, Any>) {
                callback.onFailure?.invoke(error)
            }
        ) else null)
    }

    /**
     * 退群
     */
    fun leaveGroupByJs(groupId: String, callback: mImCallbackJSONObject?) {
        // This mirrors joinGroupByJs but calls leaveGroup instead.
        leaveGroup(groupId, if (callback != null) mImCallback(
            onSuccess = fun(result: Map<String, Any>) {
                callback.onSuccess?.invoke(result)
            },
            onFailure = fun(error: Map<String, Any>) {
                callback.onFailure?.invoke(error)
            }
        ) else null)
    }

    /**
     * 查询群
     */
    fun queryGroupByJs() {
        // This method takes no callback and returns nothing, so no query result reaches JS from
        // this call itself.
        queryGroup()
    }

    /**
     * 发送消息
     */
    fun sendGroupMessageByJs(msg: String, callback: mImCallbackJSONObject?) {
        // The JS callback gets the send result, not the message that was sent.
        sendGroupMessage(msg, if (callback != null) mImCallback(
            onSuccess = fun(result: Map<String, Any>) {
                callback.onSuccess?.invoke(result)
            },
            onFailure = fun(error: Map<String, Any>) {
                callback.onFailure?.invoke(error)
            }
        ) else null)
    }

    /**
     * 是否初始化
     */
    fun isInitedByJs(): Boolean {
        // Each of these three state queries returns the base boolean as it is. They are separate
        // checks, and nothing here keeps one consistent with another.
        return isInited()
    }

    /**
     * 是否登录
     */
    fun isLoginByJs(): Boolean {
        return isLogin()
    }

    /**
     * 是否退出
     */
    fun isLogoutByJs(): Boolean {
        return isLogout()
    }

}
