// Stand-in for the app runtime's page instance (io.dcloud.feature.uniapp): the context it runs
// in, and the page's sink for component events.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(private val context: Context) {
    /** The page's event sink: (type, detail). */
    var onEvent: ((type: String, detail: Any?) -> Unit)? = null

    fun getContext(): Context = context
}
