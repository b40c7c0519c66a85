// Stand-in for the Alibaba Cloud interactive-messaging SDK's engine and its group and message managers:
// does the service's work in process (init, login, group membership, group messages) and answers
// synchronously on the caller's thread.
package com.aliyun.im

import android.content.Context
import com.aliyun.im.common.Error
import com.aliyun.im.interaction.*

interface AliVCIMGroupInterface {
    fun joinGroup(req: ImJoinGroupReq, callback: ImSdkValueCallback<ImJoinGroupRsp>)
    fun leaveGroup(req: ImLeaveGroupReq, callback: ImSdkCallback)
    fun addGroupListener(listener: ImGroupListener)
    fun removeGroupListener(listener: ImGroupListener)
}

interface AliVCIMMessageInterface {
    fun addMessageListener(listener: ImMessageListener)
    fun removeMessageListener(listener: ImMessageListener)
    fun sendGroupMessage(req: ImSendMessageToGroupReq, callback: ImSdkValueCallback<ImSendMessageToGroupRsp>)
}

class AliVCIMEngine private constructor() {
    private var config: ImSdkConfig? = null
    private var user: ImUser? = null
    private val groups = LinkedHashSet<String>()
    private var lastMsgId = 0L
    private val sdkListeners = ArrayList<ImSdkListener>()
    private val groupListeners = ArrayList<ImGroupListener>()
    private val messageListeners = ArrayList<ImMessageListener>()

    fun init(context: Context?, config: ImSdkConfig): Int {
        if (config.deviceId.isEmpty() || config.appId.isEmpty() || config.appSign.isEmpty()) return ERR_PARAM
        this.config = config
        return 0
    }

    fun unInit() {
        config = null; user = null; groups.clear()
        sdkListeners.clear(); groupListeners.clear(); messageListeners.clear()
    }

    fun isInited() = config != null
    fun isLogin() = user != null
    fun isLogout() = user == null
    fun addSdkListener(listener: ImSdkListener) { sdkListeners.add(listener) }
    fun getGroupManager(): AliVCIMGroupInterface = groupManager
    fun getMessageManager(): AliVCIMMessageInterface = messageManager

    fun login(req: ImLoginReq, callback: ImSdkCallback) {
        if (config == null) return callback.onFailure(Error(ERR_NOT_INITED, "engine not initialised"))
        // Any non-empty token is accepted; no signature, nonce or expiry is checked, unlike the
        // service, which authenticates the token.
        if (req.user.userId.isEmpty() || req.userAuth?.token.isNullOrEmpty())
            return callback.onFailure(Error(ERR_PARAM, "user id and token required"))
        sdkListeners.toList().forEach { it.onConnecting() }
        user = req.user
        sdkListeners.toList().forEach { it.onConnectSuccess() }
        callback.onSuccess()
    }

    fun logout(callback: ImSdkCallback) {
        if (user == null) return callback.onFailure(Error(ERR_NOT_LOGIN, "not logged in"))
        user = null; groups.clear()
        callback.onSuccess()
    }

    private fun memberChange(groupId: String, type: String, member: ImUser) =
        groupListeners.toList().forEach { it.onMemberChange(ImGroupMemberChangeInfo(groupId, type, listOf(member))) }

    private val groupManager = object : AliVCIMGroupInterface {
        override fun joinGroup(req: ImJoinGroupReq, callback: ImSdkValueCallback<ImJoinGroupRsp>) {
            val me = user ?: return callback.onFailure(Error(ERR_NOT_LOGIN, "not logged in"))
            if (req.groupId.isEmpty()) return callback.onFailure(Error(ERR_PARAM, "group id required"))
            groups.add(req.groupId)
            callback.onSuccess(ImJoinGroupRsp(ImGroupInfo(req.groupId)))
            memberChange(req.groupId, "join", me)
        }

        override fun leaveGroup(req: ImLeaveGroupReq, callback: ImSdkCallback) {
            val me = user
            if (me == null || !groups.remove(req.groupId))
                return callback.onFailure(Error(ERR_NOT_MEMBER, "not in group ${req.groupId}"))
            callback.onSuccess()
            memberChange(req.groupId, "leave", me)
        }

        override fun addGroupListener(listener: ImGroupListener) { groupListeners.add(listener) }
        override fun removeGroupListener(listener: ImGroupListener) { groupListeners.remove(listener) }
    }

    private val messageManager = object : AliVCIMMessageInterface {
        override fun addMessageListener(listener: ImMessageListener) { messageListeners.add(listener) }
        override fun removeMessageListener(listener: ImMessageListener) { messageListeners.remove(listener) }

        override fun sendGroupMessage(req: ImSendMessageToGroupReq, callback: ImSdkValueCallback<ImSendMessageToGroupRsp>) {
            val me = user
            if (me == null || req.groupId !in groups)
                return callback.onFailure(Error(ERR_NOT_MEMBER, "not in group ${req.groupId}"))
            // Message ids come from a per-process counter starting at "1", not from the service.
            val msg = ImMessage("${++lastMsgId}", req.groupId, req.type, req.level, req.data, me, System.currentTimeMillis())
            callback.onSuccess(ImSendMessageToGroupRsp(msg.msgId))
            messageListeners.toList().forEach { it.onRecvGroupMessage(msg, req.groupId) }
        }
    }

    companion object {
        const val ERR_PARAM = 1001
        const val ERR_NOT_INITED = 1002
        const val ERR_NOT_LOGIN = 1003
        const val ERR_NOT_MEMBER = 1004
        private val engine = AliVCIMEngine()
        @JvmStatic fun instance() = engine
    }
}
