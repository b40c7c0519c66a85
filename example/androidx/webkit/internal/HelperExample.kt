package androidx.webkit.internal

import android.graphics.Region
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls each helper of the synthetic API-model class and prints what it gives. */
@RunWith(RobolectricTestRunner::class)
class HelperExample {
    @Test
    fun run() {
        val helper = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`::class.java
        println("DecoratedMediaCustomViewStyle: " + `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m())
        val user = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m("com.example.player", 41, 1041)
        println("RemoteUserInfo: ${user.packageName} pid=${user.pid} uid=${user.uid}")
        val activity = Host.activity()
        val info = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(mapOf(Region(0, 0, 10, 10) to View(activity)))
        println("TouchDelegateInfo regions: ${info.regionCount} ${info.getRegionAt(0)?.bounds}")
        val editor = EditorInfo()
        `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(editor, arrayOf("image/png", "image/gif"))
        println("EditorInfo.contentMimeTypes: ${editor.contentMimeTypes?.joinToString()}")
        try {
            val recycler = RecyclerView(activity)
            `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(recycler, recycler.context, intArrayOf(), null, null, 0, 0)
            println("RecyclerView.saveAttributeDataForStyleable: done")
        } catch (e: Throwable) {
            println("RecyclerView.saveAttributeDataForStyleable: $e")
        }
        println("${helper.simpleName}: ${helper.declaredMethods.size} helpers")
    }
}
