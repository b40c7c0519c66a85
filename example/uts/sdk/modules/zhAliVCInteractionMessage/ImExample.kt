/*
 * Runs a page's calls through zhAliVCInteractionMessageByJs in order. It sets the login, message
 * and group listeners, then calls init, login, joinGroup, sendGroupMessage twice, leaveGroup and
 * logout. After that it prints the state flags, uninits, and joins a group once more to show the
 * failure path. Every call gets a fresh callback object from cb, so the printed label tells which
 * call answered.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a page does through zhAliVCInteractionMessageByJs, against the in-process messaging service. */
@RunWith(RobolectricTestRunner::class)
class ImExample {
    /**
     * Builds a callback object whose onSuccess and onFailure are Host recorders. Their labels are
     * prefixed by the call name.
     */
    private fun cb(name: String) = mImCallbackJSONObject().apply {
        onSuccess = Host.utsCallback("$name onSuccess"); onFailure = Host.utsCallback("$name onFailure")
    }

    @Test fun run() {
        Host.activity()
        val im = zhAliVCInteractionMessageByJs()
        im.setImLoginCallbacListenerByJs(ImLoginCallbacListenerJSONObject().apply {
            onConnecting = Host.utsCallback("login listener onConnecting")
            onConnectSuccess = Host.utsCallback("login listener onConnectSuccess")
            onConnectFailed = Host.utsCallback("login listener onConnectFailed")
        })
        im.setImMessageCallbackListenerByJs(ImMessageCallbackListenerJSONObject().apply {
            onRecvGroupMessage = Host.utsCallback("message listener onRecvGroupMessage")
        })
        im.setImGroupCallbackListenerByJs(ImGroupCallbackListenerJSONObject().apply {
            onMemberChange = Host.utsCallback("group listener onMemberChange")
        })
        im.ImInitByJs(ImInitOptionsJSONObject().apply { deviceId = "device-1"; appId = "demo-app"; appSign = "demo-sign" }, cb("ImInit"))
        im.ImLoginByJs(ImLoginOptionsJSONObject().apply {
            userId = "alice"; userExtension = "{\"nick\":\"Alice\"}"; nonce = "n-1"
            // The timestamp is in whole seconds, not milliseconds.
            timestamp = System.currentTimeMillis() / 1000; role = "admin"; token = "token-1"
        }, cb("ImLogin"))
        im.joinGroupByJs("room-1", cb("joinGroup"))
        im.sendGroupMessageByJs("hello", cb("sendGroupMessage"))
        im.sendGroupMessageByJs("second message", cb("sendGroupMessage"))
        im.leaveGroupByJs("room-1", cb("leaveGroup"))
        im.ImLogoutByJs(cb("ImLogout"))
        // The flags are read after logout but before ImunInit.
        println("isInited=${im.isInitedByJs()} isLogin=${im.isLoginByJs()} isLogout=${im.isLogoutByJs()}")
        im.ImunInitByJs()
        println("after ImunInit: isInited=${im.isInitedByJs()}")
        println("-- a mistake: joining a group before login")
        // This cb prints whichever of onSuccess or onFailure fires for the join after uninit.
        im.joinGroupByJs("room-1", cb("joinGroup"))
    }
}
