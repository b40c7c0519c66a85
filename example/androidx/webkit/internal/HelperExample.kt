/*
 * Runs each overload of the helper class's m under Robolectric and prints what comes back,
 * labelled with the platform type each result is read as. For the RecyclerView case, the test
 * first switches view attribute inspection on through Host. It then builds a style-only attribute
 * set, obtains the matching TypedArray and passes both to m. It reads the view's attribute source
 * map back as resource names and switches inspection off. The last line counts the class's
 * declared methods by reflection.
 */
package androidx.webkit.internal

import android.graphics.Region
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Calls each helper of the synthetic API-model class and prints what it gives. */
@RunWith(RobolectricTestRunner::class)
class HelperExample {
    @Test
    fun run() {
        // The class object is kept only for the method count printed at the end.
        val helper = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`::class.java
        println("DecoratedMediaCustomViewStyle: " + `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m())
        // The package name, pid 41 and uid 1041 are printed back from the returned object, so any
        // change in them shows in the output.
        val user = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m("com.example.player", 41, 1041)
        println("RemoteUserInfo: ${user.packageName} pid=${user.pid} uid=${user.uid}")
        val activity = Host.activity()
        // A one-entry map from a 10x10 region at the origin to a fresh View. The print uses ?. so
        // a missing region at index 0 prints null instead of throwing.
        val info = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(mapOf(Region(0, 0, 10, 10) to View(activity)))
        println("TouchDelegateInfo regions: ${info.regionCount} ${info.getRegionAt(0)?.bounds}")
        val editor = EditorInfo()
        `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(editor, arrayOf("image/png", "image/gif"))
        println("EditorInfo.contentMimeTypes: ${editor.contentMimeTypes?.joinToString()}")
        val recycler = RecyclerView(activity)
        // The View's attribute source map is only filled while this debug setting is on, so it
        // must be switched on before the call.
        Host.inspectViewAttributes(true)
        // its style (the platform's NumberPicker one) sets android:orientation, one of RecyclerView's attributes
        val attrs = Robolectric.buildAttributeSet().setStyleAttribute("@android:style/Widget.Material.NumberPicker").build()
        // The TypedArray is obtained for the same styleable that is passed to m. It is recycled
        // right after the call and must not be read again.
        val typed = activity.obtainStyledAttributes(attrs, androidx.recyclerview.R.styleable.RecyclerView)
        `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(recycler, activity, androidx.recyclerview.R.styleable.RecyclerView, attrs, typed, 0, 0)
        typed.recycle()
        // The map's keys are attribute resource ids, turned into names so the printout is
        // readable.
        val recorded = recycler.attributeSourceResourceMap.keys.map(activity.resources::getResourceName)
        Host.inspectViewAttributes(false)
        println("RecyclerView.saveAttributeDataForStyleable: attributes recorded $recorded")
        println("${helper.simpleName}: ${helper.declaredMethods.size} helpers")
    }
}
