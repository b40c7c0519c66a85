// Stand-in for the app runtime's script callback; the host implements it.
package io.dcloud.feature.uniapp.bridge

interface UniJSCallback {
    /** Delivers data; the script function may be released afterwards. */
    fun invoke(data: Any?)

    /** Delivers data and keeps the script function for later calls. */
    fun invokeAndKeepAlive(data: Any?)
}
