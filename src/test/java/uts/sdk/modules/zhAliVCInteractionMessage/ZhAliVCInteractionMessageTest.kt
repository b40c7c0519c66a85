/*
 * These Robolectric tests drive the JS-facing IM wrapper. Every callback is a recorder that
 * appends its name and first argument to one shared log. Tests then assert which callbacks fired,
 * in what order, and what the latest one with a given name carried. Each test gets a fresh
 * instance that is un-initialised first, so no login or group from another test carries over.
 */
package uts.sdk.modules.zhAliVCInteractionMessage

import com.aliyun.im.interaction.ImSendMessageToGroupRsp
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZhAliVCInteractionMessageTest {
    private val log = mutableListOf<Pair<String, Any?>>()
    private val im = zhAliVCInteractionMessageByJs().also { it.ImunInitByJs() }

    private fun rec(name: String) = object : UTSCallback() {
        // Only the first argument is kept, and it is what res and arg later read.
        override fun invoke(vararg args: Any?): Any? { log.add(name to args.firstOrNull()); return null }
    }
    /**
     * Success and failure of one call log under the same name with " ok" or " fail" appended.
     */
    private fun cb(name: String) = mImCallbackJSONObject().apply { onSuccess = rec("$name ok"); onFailure = rec("$name fail") }
    private fun names() = log.map { it.first }
    @Suppress("UNCHECKED_CAST")
    private fun res(name: String) = log.last { it.first == name }.second as io.dcloud.uts.Map<String, Any>
    private fun arg(name: String, key: String) = res(name)[key].toString()

    private fun init(sign: String = "sign") =
        im.ImInitByJs(ImInitOptionsJSONObject().apply { deviceId = "d1"; appId = "app"; appSign = sign }, cb("init"))
    private fun login() = im.ImLoginByJs(ImLoginOptionsJSONObject().apply {
        userId = "u1"; userExtension = ""; nonce = "n"; timestamp = 1; role = "admin"; token = "t"
    }, cb("login"))

    @Test fun initThenLoginConnects() {
        im.setImLoginCallbacListenerByJs(ImLoginCallbacListenerJSONObject().apply {
            onConnecting = rec("connecting"); onConnectSuccess = rec("connected")
        })
        init(); login()
        // The connection listener fires between init ok and login ok, with connecting before
        // connected.
        assertEquals(listOf("init ok", "connecting", "connected", "login ok"), names())
        assertTrue(im.isInitedByJs() && im.isLoginByJs() && !im.isLogoutByJs())
    }

    @Test fun joinedGroupSendsAndListenersHear() {
        im.setImMessageCallbackListenerByJs(ImMessageCallbackListenerJSONObject().apply { onRecvGroupMessage = rec("recv") })
        im.setImGroupCallbackListenerByJs(ImGroupCallbackListenerJSONObject().apply { onMemberChange = rec("member") })
        init(); login()
        im.joinGroupByJs("g1", cb("join"))
        im.joinGroupByJs("g1", cb("join"))    // joined again: the listeners hear each event once
        assertTrue(arg("join ok", "data").contains("\"groupId\":\"g1\""))
        assertTrue(arg("member", "event").contains("\"type\":\"join\""))
        im.sendGroupMessageByJs("hi", cb("send"))
        val sent = res("send ok")["data"] as ImSendMessageToGroupRsp
        // The received event must carry the msgId returned by the send and the sent text as data.
        assertTrue(arg("recv", "event").let { it.contains("\"msgId\":\"${sent.msgId}\"") && it.contains("\"data\":\"hi\"") })
        im.leaveGroupByJs("g1", cb("leave"))
        assertTrue(arg("member", "event").contains("\"type\":\"leave\""))
        // member appears once for each join and once for the leave, so the repeated join adds no
        // duplicate event.
        assertEquals(listOf("init ok", "login ok", "join ok", "member", "join ok", "member", "send ok", "recv", "leave ok", "member"), names())
    }

    @Test fun logoutAndUnInitEndTheSession() {
        init(); login()
        im.ImLogoutByJs(cb("logout"))
        assertEquals("logout ok", names().last())
        // Logout ends only the login; the SDK stays initialised until ImunInitByJs.
        assertTrue(im.isInitedByJs() && !im.isLoginByJs() && im.isLogoutByJs())
        im.ImunInitByJs()
        assertFalse(im.isInitedByJs())
    }

    @Test fun refusals() {
        init(sign = "")                       // init refused: the engine's code passes through
        // The code is compared as text, so any code other than "0" passes.
        assertTrue(arg("init fail", "code") != "0" && !im.isInitedByJs())
        login()                               // login before init
        // A login before init fails with an error object that contains a code field.
        assertTrue(arg("login fail", "error").contains("\"code\""))
        im.joinGroupByJs("g1", cb("join"))    // join before login
        init(); login()
        im.sendGroupMessageByJs("hi", cb("send"))   // send outside a group
        im.leaveGroupByJs("g1", cb("leave"))        // leave a group never joined
        // After the three refusals, init and login succeed, yet send and leave fail because no
        // group was joined.
        assertEquals(listOf("init fail", "login fail", "join fail", "init ok", "login ok", "send fail", "leave fail"), names())
    }
}
