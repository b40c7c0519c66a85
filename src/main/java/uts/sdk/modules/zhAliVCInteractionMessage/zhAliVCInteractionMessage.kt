/*
 * Wraps the shared IM engine singleton so a page can initialise it, log in, join one group, send
 * text to it and receive group and message events. Results go back through optional callback
 * objects whose onSuccess or onFailure receive a map built by setValueMap. The expected order is
 * to set the listeners, then call ImInit, ImLogin, joinGroup and sendGroupMessage, and finally
 * leaveGroup, ImLogout and ImunInit. The class keeps shared state across calls. groupId is written
 * by joinGroup and read by sendGroupMessage, and the group and message managers are fetched at
 * construction and fetched again after each successful login.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import com.aliyun.im.AliVCIMEngine
import com.aliyun.im.AliVCIMGroupInterface
import com.aliyun.im.AliVCIMMessageInterface
import com.aliyun.im.interaction.ImAuth
import com.aliyun.im.interaction.ImJoinGroupReq
import com.aliyun.im.interaction.ImJoinGroupRsp
import com.aliyun.im.interaction.ImLeaveGroupReq
import com.aliyun.im.interaction.ImLogLevel
import com.aliyun.im.interaction.ImLoginReq
import com.aliyun.im.interaction.ImMessageLevel
import com.aliyun.im.interaction.ImSdkCallback
import com.aliyun.im.interaction.ImSdkConfig
import com.aliyun.im.interaction.ImSdkValueCallback
import com.aliyun.im.interaction.ImSendMessageToGroupReq
import com.aliyun.im.interaction.ImSendMessageToGroupRsp
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.console

open class zhAliVCInteractionMessage {
        /**
         * Obtained from instance(), so every object of this class drives the same engine and sees
         * the same init and login state.
         */
        var  aliVCIMEngine = AliVCIMEngine.instance()
        /**
         * Read only inside ImInit's success branch, so it must be set before ImInit to be wrapped
         * into the SDK listener.
         */
        var loginCallbacListener:ImLoginCallbacListener? = null
        /**
         * Written by joinGroup as soon as the request is built, before the server answers, so a
         * failed join still changes the group that sendGroupMessage targets.
         */
        var groupId:String = ""
        var groupCallbackListener:ImGroupCallbackListener? = null
        /**
         * Fetched while the object is built, possibly before init; ImLogin's success path replaces
         * it through updateGroupManager.
         */
        var  groupManager:AliVCIMGroupInterface? = AliVCIMEngine.instance().getGroupManager()
        var  messageCallbackListener:ImMessageCallbackListener? = null
        // The wrappers the last successful join attached, removed before a later join attaches its own.
        private var messageListener: mImMessageListener? = null
        private var groupListener: mImGroupListener? = null

    public fun setImLoginCallbacListener(callback: ImLoginCallbacListener) {
        loginCallbacListener = callback
              console.log(TAG+"设置登录监听器成功！")
    }

    /**
     * The stored listener takes effect only at the next successful joinGroup; setting it
     * afterwards changes nothing until then.
     */
    public fun  setImMessageCallbackListener(callback: ImMessageCallbackListener) {
        messageCallbackListener = callback
          console.log(TAG+"设置消息监听器成功！")
    }

    /**
     * Like the message listener, this is attached only by a later successful joinGroup.
     */
    public fun setImGroupCallbackListener(callback: ImGroupCallbackListener) {
        groupCallbackListener = callback
        console.log(TAG+"设置群组监听器成功！")

    }

    /**
     * Every failure before the engine answers lands in the catch below. It only logs and never
     * invokes the callback.
     */
    fun ImInit(options: ImInitOptions, callback: mImCallback?): Unit {
        try {
            val config = ImSdkConfig()
            config.deviceId = options.deviceId
            config.appId = options.appId
            config.appSign = options.appSign
            // The log level is fixed here and not taken from options.
            config.logLevel = ImLogLevel.DEBUG
            val result =
                    aliVCIMEngine.init(UTSAndroid.getAppContext(), config)

            // A result of 0 counts as success; any other value is forwarded unchanged under "code"
            // to onFailure.
            if (result == 0) {
                console.log(TAG+"阿里云IM引擎初始化成功")
                // A new wrapper is added each time this branch runs, so it captures whatever login
                // listener is set at that moment, possibly null.
                aliVCIMEngine.addSdkListener(mImSdkListener(loginCallbacListener))
                // On success the payload holds no keys beyond what setValueMap adds.
                callback?.onSuccess?.invoke(
                        setValueMap(
                                _uO(
                                )
                        )
                )
            } else {
                callback?.onFailure?.invoke(
                        setValueMap(
                                _uO(
                                        "code" to result
                                )
                        )
                )
            }
        } catch (e: Exception) {
            console.log(TAG+"初始化失败",e)
        }

    }

    /**
     * As in ImInit, a failure before the engine answers is only logged, and the callback never
     * fires.
     */
    fun ImLogin(options: ImLoginOptions, callback: mImCallback?): Unit {
        try {
            val req = ImLoginReq()
            req.user.userId = options.userId
            req.user.userExtension = options.userExtension
            // The four auth fields are passed in the order nonce, timestamp, role, token, and
            // timestamp is converted with toLong before the call.
            req.userAuth =
                    ImAuth(
                            options.nonce,
                            options.timestamp.toLong(),
                            options.role,
                            options.token
                    )
            // The local class captures both the caller's callback and this object, so its
            // onSuccess can refresh the managers of this instance.
            class mImSdkCallback : ImSdkCallback {
                override fun onSuccess() {
                    // 登录成功后重新获取群组和消息管理器
                    // Refresh the managers before reporting success, so the caller's next
                    // joinGroup or sendGroupMessage uses the managers obtained after login.
                    updateGroupManager()
                    updateMessageManager()
                    callback?.onSuccess?.invoke(
                            setValueMap(
                                    _uO(
                                            "on" to "onSuccess"
                                    )
                            )
                    )
                }

                override fun onFailure(error: com.aliyun.im.common.Error) {
                    callback?.onFailure?.invoke(
                            setValueMap(
                                    _uO(
                                            "on" to "onFailure",
                                            "error" to gson.toJson(error)
                                    )
                            )
                    )
                }
            }
            aliVCIMEngine.login(
                    req, mImSdkCallback())
        } catch (e: Exception) {
            console.log(TAG+"登录失败",e)
        }

    }

    /**
     * Unlike ImInit and ImLogin, there is no try block, so an exception from logout reaches the
     * caller.
     */
    fun ImLogout(callback: mImCallback?): Unit {
        class mImSdkCallback : ImSdkCallback {
                override fun onSuccess() {
                    callback?.onSuccess?.invoke(
                            setValueMap(
                                    _uO(
                                            "on" to "onSuccess"
                                    )
                            )
                    )
                }

                override fun onFailure(error: com.aliyun.im.common.Error) {
                    callback?.onFailure?.invoke(
                            setValueMap(
                                    _uO(
                                            "on" to "onFailure",
                                            "error" to gson.toJson(error)
                                    )
                            )
                    )
                }
            }
        aliVCIMEngine.logout(mImSdkCallback())
    }

    /**
     * This only calls unInit on the engine; the stored listeners, managers and groupId keep their
     * values.
     */
    fun ImunInit() {
        aliVCIMEngine.unInit()
    }

    private fun updateGroupManager(){
        groupManager = aliVCIMEngine.getGroupManager()
    }

    /**
     * Results arrive asynchronously through the local callback class; this method returns right
     * after handing the request to the group manager.
     */
    fun joinGroup(groupId: String, callback: mImCallback?) {
        val req = ImJoinGroupReq()
        this.groupId = groupId
        req.groupId = groupId
        // Listeners are attached only if they were set before the join succeeds. Each successful
        // join replaces the wrappers of the one before, so every event reaches the page once.
        class mImSdkValueCallback : ImSdkValueCallback<ImJoinGroupRsp> {
            override fun onSuccess(data: ImJoinGroupRsp) {
                // 加入成功后注册已设置的消息和群组监听器
                if (null != messageCallbackListener && null != messageManager) {
                        // Removing the earlier wrapper before adding the new one stops repeated
                        // joins from stacking listeners on the same manager.
                        messageListener?.let { messageManager!!.removeMessageListener(it) }
                        messageListener = mImMessageListener(messageCallbackListener!!)
                        messageManager!!.addMessageListener(messageListener!!)
                }
                if (null != groupCallbackListener && null != groupManager) {
                        groupListener?.let { groupManager!!.removeGroupListener(it) }
                        groupListener = mImGroupListener(groupCallbackListener!!)
                        groupManager!!.addGroupListener(groupListener!!)
                }
                // The raw response object is logged, and the reply carries it as a JSON string
                // under "data".
                console.log(data)
                callback?.onSuccess?.invoke(
                        setValueMap(
                                _uO(
                                        "on" to "onSuccess",
                                        "data" to gson.toJson(data)
                                )
                        )
                )
            }

            override fun onFailure(error: com.aliyun.im.common.Error) {

                callback?.onFailure?.invoke(
                        setValueMap(
                                _uO(
                                        "on" to "onFailure",
                                        "error" to gson.toJson(error)
                                )
                        )
                )
            }
        }
        // If groupManager is null the ?. skips the request, and neither callback branch ever
        // fires.
        groupManager?.joinGroup(req, mImSdkValueCallback())
    }

    /**
     * Leaving does not clear groupId and does not remove the listeners attached by joinGroup.
     */
    fun leaveGroup(groupId: String, callback: mImCallback?): Unit {
        val req = ImLeaveGroupReq()
        req.groupId = groupId
        class mImSdkCallback : ImSdkCallback {
            override fun onSuccess() {

                callback?.onSuccess?.invoke(
                        setValueMap(
                                _uO(
                                        "on" to "onSuccess"
                                )
                        )
                )
            }

            override fun onFailure(error: com.aliyun.im.common.Error) {

                callback?.onFailure?.invoke(
                        setValueMap(
                                _uO(
                                        "on" to "onFailure",
                                        "error" to error
                                )
                        )
                )
            }
        }
        // As with joinGroup, a null manager means no request and no callback.
        groupManager?.leaveGroup(
            req, mImSdkCallback())

    }


    /**
     * Although declared here, this initialiser runs when the object is built, in declaration order
     * after groupManager.
     */
    var  messageManager: AliVCIMMessageInterface? = AliVCIMEngine.instance().getMessageManager()

    private fun updateMessageManager() {
        messageManager =   aliVCIMEngine.getMessageManager()
    }

    fun sendGroupMessage(msg:String, callback:mImCallback?): Unit {
        val sendMessageReq = ImSendMessageToGroupReq()
        sendMessageReq.level = ImMessageLevel.NORMAL
        // Every message goes out with this same type and NORMAL level; the caller controls only
        // the data string.
        sendMessageReq.type = 88888
        sendMessageReq.data = msg
        // This uses the group from the most recent joinGroup call, whether or not that join
        // succeeded.
        sendMessageReq.groupId = groupId

        class mImSdkValueCallback : ImSdkValueCallback<ImSendMessageToGroupRsp> {
            override fun onSuccess(data: ImSendMessageToGroupRsp) {

                callback?.onSuccess?.invoke(

                        setValueMap(
                                _uO(
                                        "on" to "onSuccess",
                                        "data" to data
                                )
                        )
                )
            }

            override fun onFailure(error: com.aliyun.im.common.Error) {

                callback?.onFailure?.invoke(
                        setValueMap(
                                _uO(
                                        "on" to "onFailure",
                                        "error" to error
                                )
                        )
                )
            }
        }
        // The !! throws a NullPointerException when messageManager is null, and nothing in this
        // method catches it.
        messageManager!!.sendGroupMessage(
            sendMessageReq, mImSdkValueCallback())

    }

    /**
     * These three checks read the engine's current state directly rather than any flag kept by
     * this class.
     */
    public fun isInited():Boolean{
        return aliVCIMEngine.isInited()
    }

    public fun isLogin():Boolean{
        return aliVCIMEngine.isLogin()
    }

    public fun isLogout():Boolean{
        return aliVCIMEngine.isLogout()
    }

    fun queryGroup() {}
}
