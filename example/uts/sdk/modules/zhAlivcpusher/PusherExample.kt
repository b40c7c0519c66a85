/*
 * Drives the live-push component the way the host does. It creates the view, runs the load and
 * layout hooks and $init, sets the url prop and registers a listener. It then calls the script
 * methods with values inside and past their limits and waits for two onSnapshot events on the
 * listener. Next it sends a pinch and a tap to the preview view, and ends with the push, stop,
 * destroy and unload hooks. The top-level livePusher and localVideoView are read after initSDK and
 * startPreview, where the code asserts them non-null.
 */
package uts.sdk.modules.zhAlivcpusher

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import host.Host
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.SurfaceView.android.hybrid.saveBitmapToCache

/** The host's part for the live-push component: lifecycle, url prop, script methods, touches. */
@RunWith(RobolectricTestRunner::class)
class PusherExample {
	@Test
	fun run() {
		val activity = Host.activity()
		println("checkHasAlivclivePusherByJs() = ${checkHasAlivclivePusherByJs()}")
		val comp = ZhAlivcpusherComponent(Host.instance(activity), AbsVContainer<LinearLayout>(), AbsComponentData<Any>())
		comp.createView(); comp.NVLoaded(); comp.NVLayouted(); comp.`$init`()
		comp.componentSetUrl("rtmp://localhost:1935/live/demo")
		val listener = Host.jsCallback("listener")
		comp.setListener(listener)
		comp.initSDK(config("resolution" to 720, "cameraType" to "front"), Host.jsCallback("initSDK"))
		// The second initSDK passes fps as the string "30" instead of a number.
		comp.initSDK(config("fps" to "30"), Host.jsCallback("initSDK(fps as text)"))
		comp.startPreview(Host.jsCallback("startPreview"))
		// The zoom limit comes from the pusher itself, so max + 1 is always one past it.
		val max = livePusher!!.maxZoom
		comp.setZoom(2, Host.jsCallback("setZoom(2)"))
		comp.setZoom(max + 1, Host.jsCallback("setZoom(${max + 1})"))
		comp.setExposure(1, Host.jsCallback("setExposure(1)"))
		val top = livePusher!!.getSupportedMaxExposure()
		// Exposure is set to 1 and then to the pusher's own reported maximum.
		comp.setExposure(top, Host.jsCallback("setExposure($top)"))
		// A 64x32 bitmap is saved to the cache, and its result is used as the watermark for all
		// four calls.
		val mark = saveBitmapToCache(activity, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888))
		// The x position grows as 0.1, 0.2, 0.3, 0.4 while y and width stay at 0.1 and 0.2.
		for (i in 1..4) comp.setWatermark(mark, 0.1 * i, 0.1, 0.2, Host.jsCallback("setWatermark #$i"))
		comp.snapshot(2, 100, Host.jsCallback("snapshot"))
		// Each listener value is cast to a map and matched on its "on" key. A value that is not a
		// map makes the cast throw.
		Host.awaitUntil { listener.values.count { (it as kotlin.collections.Map<*, *>)["on"] == "onSnapshot" } == 2 }
		val view = localVideoView!!
		println("pinch on the preview view")
		pinch(view)
		println("tap on the preview view at (120, 240)")
		touch(view, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 120f to 240f)
		touch(view, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 120f to 240f)
		comp.switchCamera(Host.jsCallback("switchCamera"))
		comp.startPush(Host.jsCallback("startPush"))
		comp.stopPreview(Host.jsCallback("stopPreview"))
		comp.setdestroy(Host.jsCallback("setdestroy"))
		comp.NVBeforeUnload(); comp.NVUnloaded(); comp.unmounted()
	}

	/**
	 * Builds the runtime's own Map type, filled pair by pair, for initSDK.
	 */
	private fun config(vararg p: Pair<String, Any>) = Map<String, Any>().apply { p.forEach { set(it.first, it.second) } }

	/**
	 * Every pointer is a finger with pressure and size 1. All events of one gesture share the down
	 * time passed in, and each event is recycled after dispatch.
	 */
	private fun touch(v: View, down: Long, action: Int, vararg pts: Pair<Float, Float>) {
		val props = Array(pts.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
		val coords = Array(pts.size) { MotionEvent.PointerCoords().apply { x = pts[it].first; y = pts[it].second; pressure = 1f; size = 1f } }
		val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pts.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0)
		v.dispatchTouchEvent(e)
		e.recycle()
	}

	/** Two fingers 200 px apart spread to 800 px. */
	private fun pinch(v: View) {
		val t = SystemClock.uptimeMillis()
		// Pointer index 1, shifted into the action so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
		touch(v, t, MotionEvent.ACTION_DOWN, 300f to 500f)
		touch(v, t, MotionEvent.ACTION_POINTER_DOWN or second, 300f to 500f, 500f to 500f)
		// Steps s=3..8 put the fingers at 400∓50s, moving from 250/550 (300 px apart) out to 0/800
		// (800 px apart).
		for (s in 3..8) touch(v, t, MotionEvent.ACTION_MOVE, 400f - s * 50 to 500f, 400f + s * 50 to 500f)
		touch(v, t, MotionEvent.ACTION_POINTER_UP or second, 0f to 500f, 800f to 500f)
		// The final UP carries only the remaining first pointer.
		touch(v, t, MotionEvent.ACTION_UP, 0f to 500f)
	}
}
