// The host's part, done as the app runtime does it: an Activity under Robolectric handed to the
// runtime stand-in, a page instance that records what components emit, and script callbacks
// that print and record what they are given. Shared by the examples and the tests.
package host

import android.Manifest
import android.app.Activity
import android.app.ActivityThread
import android.app.IApplicationThread
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Collections

object Host {
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    fun activity(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
        )
        UTSAndroid.setUniActivity(activity)
        return activity
    }

    fun instance(activity: Activity): UniSDKInstance {
        events.clear()
        return UniSDKInstance(activity).apply {
            onEvent = { type, detail ->
                println("event $type: $detail")
                events.add(type to detail)
            }
        }
    }

    class Recorder(private val name: String, private val print: Boolean = true) : UniJSCallback {
        val values: MutableList<Any?> = Collections.synchronizedList(mutableListOf())
        override fun invoke(data: Any?) {
            if (print) println("$name: $data")
            values.add(data)
        }
        override fun invokeAndKeepAlive(data: Any?) = invoke(data)
    }

    class UtsRecorder(private val name: String) : UTSCallback() {
        val calls: MutableList<List<Any?>> = Collections.synchronizedList(mutableListOf())
        override fun invoke(vararg args: Any?): Any? {
            println("$name: ${args.joinToString()}")
            calls.add(args.toList())
            return null
        }
    }

    fun jsCallback(name: String, print: Boolean = true) = Recorder(name, print)
    fun utsCallback(name: String) = UtsRecorder(name)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** View attribute inspection, switched as the platform does: the core setting that ActivityThread reads. */
    fun inspectViewAttributes(on: Boolean) {
        ReflectionHelpers.callInstanceMethod<IApplicationThread>(ActivityThread.currentActivityThread(), "getApplicationThread")
            .setCoreSettings(Bundle().apply { putInt(Settings.Global.DEBUG_VIEW_ATTRIBUTES, if (on) 1 else 0) })
        idle()
    }

    /**
     * Runs the main looper, its clock moving with real time, until cond holds or timeoutMs
     * passes; returns cond().
     */
    fun awaitUntil(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
