// Stand-in for the app runtime's native component base (io.dcloud.feature.uniapp.ui.component):
// the host creates the view, registers the events the page listens to, and receives them.
package io.dcloud.feature.uniapp.ui.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData

abstract class UniComponent<T : View>(
    private val instance: UniSDKInstance,
    val parent: AbsVContainer<*>?,
    val componentData: AbsComponentData<*>?
) {
    private var hostView: T? = null
    private val events = ArrayList<String>()

    constructor(instance: UniSDKInstance, parent: AbsVContainer<*>?, index: Int, data: AbsComponentData<*>?) :
        this(instance, parent, data)

    protected abstract fun initComponentHostView(context: Context): T

    /** Host side: builds the host view. */
    fun createView(): T = initComponentHostView(instance.getContext()).also { hostView = it }

    fun getHostView(): T? = hostView
    fun getContext(): Context = instance.getContext()

    /** Host side: the page listens to this event. */
    fun addEvent(type: String) {
        if (type !in events) events.add(type)
    }

    fun getEvents(): List<String> = events

    /** Reaches the page only for the events that it registered. */
    fun fireEvent(type: String, params: Map<String, Any?>?) {
        if (type in events) instance.onEvent?.invoke(type, params)
    }

    open fun destroy() {
        hostView = null
    }
}
