// Stand-in for the app runtime's script component base (io.dcloud.uts.component): the host
// creates the component, calls its lifecycle hooks and receives what it emits.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

class UTSSize(var width: Number, var height: Number)

abstract class UTSComponent<V : View>(
    val instance: UniSDKInstance,
    val parent: AbsVContainer<*>,
    val componentData: AbsComponentData<*>
) {
    val `$androidContext`: Context? get() = instance.getContext()
    var hostView: V? = null
        private set
    private val watchers = HashMap<String, MutableList<(Any?, Any?) -> Unit>>()
    private val watched = HashMap<String, Any?>()

    /** Host side: builds the view through NVLoad (hooks in order: created, NVBeforeLoad, NVLoad). */
    fun createView(): V {
        created()
        NVBeforeLoad()
        return NVLoad().also { hostView = it }
    }

    abstract fun NVLoad(): V
    open fun NVBeforeLoad() {}
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
    open fun NVMeasure(size: UTSSize): UTSSize = size
    open fun `$init`() {}
    open fun created() {}
    open fun unmounted() {}

    fun `$emit`(type: String, vararg detail: Any?) {
        instance.onEvent?.invoke(type, detail.singleOrNull() ?: detail.toList().ifEmpty { null })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> `$watch`(name: String, callback: (value: T, oldValue: T) -> Unit) {
        watchers.getOrPut(name) { mutableListOf() }.add { v, o -> callback(v as T, o as T) }
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val old = watched.put(name, value)
        watchers[name]?.forEach { it(value, old) }
    }
}
