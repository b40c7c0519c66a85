/*
 * Saves each snapshot bitmap the pusher delivers through saveBitmapToCache, using the context
 * given at construction. It then reports the returned path to the function set by setListener,
 * which must be set before the first snapshot.
 */
package uts.sdk.modules.zhAlivcpusher

import android.content.Context
import android.graphics.Bitmap

import com.alivc.live.pusher.AlivcSnapshotListener

import io.dcloud.uts.UTSJSONObject

import uts.SurfaceView.android.hybrid.saveBitmapToCache

open class  mAlivcSnapshotListener(context: Context) : AlivcSnapshotListener() {
     open lateinit var context: Context
     open var pushInfoCallBack: ((String, UTSJSONObject) -> Unit)? = null

    init {
        this.context = context
    }

    open fun setListener(callback: (String, UTSJSONObject) -> Unit) {
        this.pushInfoCallBack = callback
    }

    override fun onSnapshot(bitmap: Bitmap) {
            val path = saveBitmapToCache(context, bitmap)
            // The payload is {on: "onSnapshot", path: the returned path}; unlike the other
            // listeners' payloads, it carries no code key.
            var json = UTSJSONObject().apply {
                set("on","onSnapshot")
                 set("path",path)
             }
          
            pushInfoCallBack!!.invoke("onSnapshot",json)
    }

}
