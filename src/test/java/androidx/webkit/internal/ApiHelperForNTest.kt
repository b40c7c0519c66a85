/*
 * These are Robolectric tests that pass platform objects to the overloads of
 * `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m and then check the objects with plain
 * getters. The first test covers three overloads in one method. The second switches Host's view
 * attribute inspection on around a call with a styled attribute set and then off again.
 */
package androidx.webkit.internal

import android.graphics.Region
import android.view.inputmethod.EditorInfo
import android.view.View
import androidx.recyclerview.R
import androidx.recyclerview.widget.RecyclerView
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiHelperForNTest {
    @Test
    fun helpersBuildAndSetPlatformObjects() {
        // The returned object's package name, pid and uid are expected to equal the three
        // arguments, in order.
        val user = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m("com.example.player", 41, 1041)
        assertEquals("com.example.player", user.packageName)
        assertEquals(41, user.pid)
        assertEquals(1041, user.uid)

        val delegate = View(RuntimeEnvironment.getApplication())
        // A map holding one region and one delegate view must yield a region count of one.
        val info = `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(mapOf(Region(0, 0, 10, 10) to delegate))
        assertEquals(1, info.regionCount)

        val editor = EditorInfo()
        // The same EditorInfo is passed twice. The assertion expects the second array to replace
        // the first rather than be merged with it, so only gif and text remain.
        `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(editor, arrayOf("image/png"))
        `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(editor, arrayOf("image/gif", "text/plain"))
        assertArrayEquals(arrayOf("image/gif", "text/plain"), editor.contentMimeTypes)
    }

    @Test
    fun saveAttributeDataForStyleableRecordsTheTypedAttributes() {
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        // Inspection is switched on for this call only and switched off at the end of the test.
        Host.inspectViewAttributes(true)
        // The attribute set names only a style, so the values have to come from that style and not
        // from explicit attributes.
        val attrs = Robolectric.buildAttributeSet().setStyleAttribute("@android:style/Widget.Material.NumberPicker").build()
        val typed = recycler.context.obtainStyledAttributes(attrs, R.styleable.RecyclerView)
        `ApiHelperForN$$ExternalSyntheticApiModelOutline0`.m(recycler, recycler.context, R.styleable.RecyclerView, attrs, typed, 0, 0)
        // Only the orientation attribute is expected as a key in the recycler's attribute source
        // map.
        assertEquals(setOf(android.R.attr.orientation), recycler.attributeSourceResourceMap.keys)
        Host.inspectViewAttributes(false)
    }
}
