// Stand-in for the Alibaba Cloud interactive-messaging SDK's interaction types: config, requests,
// answers and events as plain objects (Gson serialises them), and the callback/listener interfaces.
package com.aliyun.im.interaction

import com.aliyun.im.common.Error

/**
 * Only DEBUG exists here, unlike the SDK's enum, which also has other log levels.
 */
enum class ImLogLevel { DEBUG }
/**
 * Only NORMAL exists here, unlike the SDK's enum, which has further message priorities.
 */
enum class ImMessageLevel { NORMAL }

class ImSdkConfig {
    var deviceId = ""
    var appId = ""
    var appSign = ""
    var logLevel = ImLogLevel.DEBUG
}

class ImUser {
    var userId = ""
    var userExtension = ""
}

class ImAuth(val nonce: String, val timestamp: Long, val role: String, val token: String)

class ImLoginReq {
    var user = ImUser()
    var userAuth: ImAuth? = null
}

class ImJoinGroupReq { var groupId = "" }
class ImLeaveGroupReq { var groupId = "" }
data class ImGroupInfo(val groupId: String)
data class ImJoinGroupRsp(val groupInfo: ImGroupInfo)
/** type is "join" or "leave". */
class ImGroupMemberChangeInfo(val groupId: String, val type: String, val userList: List<ImUser>)
/**
 * These three classes are empty here, while the SDK's versions carry the group or link state they
 * report.
 */
class ImGroupMuteStatus
class ImGroupInfoStatus
class ImLinkStateEvent

class ImSendMessageToGroupReq {
    var groupId = ""
    var type = 0
    var level = ImMessageLevel.NORMAL
    var data = ""
}
data class ImSendMessageToGroupRsp(val msgId: String)
class ImMessage(val msgId: String, val groupId: String, val type: Int, val level: ImMessageLevel,
                val data: String, val sender: ImUser, val timestamp: Long)

interface ImSdkCallback { fun onSuccess(); fun onFailure(error: Error) }
interface ImSdkValueCallback<T> { fun onSuccess(data: T); fun onFailure(error: Error) }
interface ImTokenCallback

interface ImSdkListener {
    fun onConnecting()
    fun onConnectSuccess()
    fun onConnectFailed(error: Error)
    fun onDisconnect(code: Int)
    fun onTokenExpired(callback: ImTokenCallback)
    fun onReconnectSuccess(groupStatus: ArrayList<ImGroupInfo>)
    fun onLinkStateEvent(event: ImLinkStateEvent)
}

interface ImGroupListener {
    fun onMemberChange(groupMemberChangeInfo: ImGroupMemberChangeInfo)
    fun onExit(groupId: String, reason: Int)
    fun onMuteChange(groupId: String, status: ImGroupMuteStatus)
    fun onInfoChange(groupId: String, info: ImGroupInfoStatus)
}

interface ImMessageListener {
    fun onRecvC2cMessage(msg: ImMessage)
    fun onRecvGroupMessage(msg: ImMessage, groupId: String)
    fun onDeleteGroupMessage(msgId: String, groupId: String)
}
