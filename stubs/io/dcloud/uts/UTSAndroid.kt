// Stand-in for the app runtime's Android bridge (io.dcloud.uts): the context and activity the
// host set, the main-thread dispatcher, timers, permissions, console, and the script-side
// callback and class registry. Only the members the project calls.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    @get:JvmName("appContextProperty")
    var appContext: Context? = null
        private set
    private var uniActivity: Activity? = null

    /** Host side: the page's activity; its application is the app context. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
        appContext = activity?.applicationContext
    }

    fun getAppContext(): Context? = appContext
    fun getUniActivity(): Activity? = uniActivity

    class Dispatcher(private val handler: Handler) {
        fun async(task: (Any?) -> Unit, param: Any?) {
            handler.post { task(param) }
        }
    }

    fun getDispatcher(name: String): Dispatcher =
        if (name == "main") Dispatcher(Handler(Looper.getMainLooper()))
        else throw IllegalArgumentException("no dispatcher $name")

    /** Answers from what the activity has been granted; the host grants, nothing is asked. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray(permissions.filter {
            activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        })
        if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
    }

    /** Script typeof. */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "undefined"
        is Number -> "number"
        is String -> "string"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }
}

/** A script function handed to a plug-in; the host implements invoke. */
abstract class UTSCallback {
    open var fnJS: Any? = null
    abstract fun invoke(vararg args: Any?): Any?
}

/** Registry of native instances that the script side refers to by id. */
object UTSBridge {
    private val instances = HashMap<Int, Any>()
    private var nextId = 1

    @Synchronized
    fun registerJavaScriptClassInstance(instance: Any): Int {
        val id = nextId++
        instances[id] = instance
        return id
    }

    /** Host side: the instance registered under id. */
    @Synchronized
    fun getJavaScriptClassInstance(id: Int): Any? = instances[id]
}

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimer = 1

/** Runs callback on the main looper after ms; returns the timer id. */
fun setTimeout(callback: () -> Unit, ms: Number = 0): Number {
    synchronized(timers) {
        val id = nextTimer++
        val task = Runnable {
            synchronized(timers) { timers.remove(id) }
            callback()
        }
        timers[id] = task
        timerHandler.postDelayed(task, ms.toLong())
        return id
    }
}

fun clearTimeout(id: Number?) {
    if (id == null) return
    synchronized(timers) { timers.remove(id.toInt()) }?.let { timerHandler.removeCallbacks(it) }
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println("[error] " + args.joinToString(" "))
}
