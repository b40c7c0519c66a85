/*
 * These tests cover ZhAlivcpusherComponent through its JS callbacks and its listener. livePusher
 * and localVideoView are module-level values shared across tests, so setUp destroys the pusher
 * first. It then runs createView, NVLoaded, NVLayouted and $init in that order before setting the
 * listener. Answers are read as the single value of a fresh callback. Listener values carry an
 * "on" field naming each event.
 */
package uts.sdk.modules.zhAlivcpusher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.LinearLayout
import host.Host
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.SurfaceView.android.hybrid.saveBitmapToCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class ZhAlivcpusherComponentTest {
	private val activity = Host.activity()
	private lateinit var comp: ZhAlivcpusherComponent
	private val listener = Host.jsCallback("listener")

	@Before
	fun created() {
		livePusher!!.destroy() // the pusher is module-wide
		comp = ZhAlivcpusherComponent(Host.instance(activity), AbsVContainer<LinearLayout>(), AbsComponentData<Any>())
		// The lifecycle calls run in the order the framework would make them, ending with $init.
		comp.createView(); comp.NVLoaded(); comp.NVLayouted(); comp.`$init`()
		comp.setListener(listener)
	}

	private fun call(f: (UniJSCallback) -> Unit): kotlin.collections.Map<*, *> =
		Host.jsCallback("cb").also(f).values.single() as kotlin.collections.Map<*, *>

	private fun init(vararg p: Pair<String, Any>) =
		call { comp.initSDK(Map<String, Any>().apply { p.forEach { set(it.first, it.second) } }, it) }

	private fun heard() = listener.values.map { (it as kotlin.collections.Map<*, *>)["on"] }

	private fun touch(action: Int, vararg pts: Pair<Float, Float>) {
		val props = Array(pts.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
		val coords = Array(pts.size) { MotionEvent.PointerCoords().apply { x = pts[it].first; y = pts[it].second; pressure = 1f } }
		val t = SystemClock.uptimeMillis()
		// The event goes straight to the shared preview view, with one pointer per given point and
		// ids 0, 1 and so on.
		localVideoView!!.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pts.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
	}

	@Test
	fun layoutAnnouncesThePusher() {
		assertEquals("checkHasAlivclivePusher", Host.events.single().first)
		assertTrue(checkHasAlivclivePusherByJs())
	}

	@Test
	fun initPreviewAndCameraCallsReportStatus() {
		// Init still answers licenseError here, yet the preview and camera calls below work.
		assertEquals("licenseError", init()["result"])
		assertEquals(mapOf("code" to 0, "on" to "startPreview", "status" to "previewed"), call { comp.startPreview(it) })
		assertEquals(listOf("onPreviewStarted", "onFirstFramePreviewed"), heard())
		val calls = listOf<Pair<String, (UniJSCallback) -> Unit>>(
			"switchCamera" to { comp.switchCamera(it) }, "setFlash" to { comp.setFlash(true, it) },
			"setAutoFocus" to { comp.setAutoFocus(true, it) }, "setResolution" to { comp.setResolution(360, it) },
			"startIntelligentDenoise" to { comp.startIntelligentDenoise(it) }, "setMute" to { comp.setMute(true, it) },
			"setCaptureVolume" to { comp.setCaptureVolume(80, it) }, "setPreviewOrientation" to { comp.setPreviewOrientation(90, it) })
		// Each camera call made while previewing answers code 0, its own name as on, and status
		// previewed.
		for ((on, f) in calls) assertEquals(mapOf("code" to 0, "on" to on, "status" to "previewed"), call(f))
		// Stopping the preview returns the status to initialized and emits onPreviewStopped.
		assertEquals("initialized", call { comp.stopPreview(it) }["status"])
		assertEquals("onPreviewStopped", heard().last())
		// After the stop, destroy answers with the same on text as calls made before initSDK.
		assertEquals("请先初始化sdk", call { comp.setdestroy(it) }["on"])
	}

	@Test
	fun snapshotSavesEachFrameToTheCache() {
		// A resolution of 180 is expected to give snapshot files 180 wide and 320 tall.
		init("resolution" to 180)
		comp.startPreview(null)
		// The call answers code 0 at once, while the two snapshots arrive later as onSnapshot
		// events.
		assertEquals(0, call { comp.snapshot(2, 50, it) }["code"])
		assertTrue(Host.awaitUntil { heard().count { it == "onSnapshot" } == 2 })
		val paths = listener.values.map { (it as kotlin.collections.Map<*, *>)["path"] }.filterIsInstance<String>()
		// The two paths must differ, so the second frame does not overwrite the first.
		assertEquals(2, paths.toSet().size)
		for (p in paths) {
			assertEquals(activity.cacheDir, File(p).parentFile)
			// Only the bounds are decoded, which is enough to check the size without loading the
			// pixels.
			val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
			BitmapFactory.decodeFile(p, o)
			assertEquals(180 to 320, o.outWidth to o.outHeight)
		}
	}

	@Test
	fun pinchZoomsAndTapFocusesWithAnEvent() {
		init()
		comp.startPreview(null)
		val out = System.out
		val log = ByteArrayOutputStream()
		System.setOut(PrintStream(log, true))
		try {
			// Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 in the action.
			val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
			touch(MotionEvent.ACTION_DOWN, 300f to 500f)
			touch(MotionEvent.ACTION_POINTER_DOWN or second, 300f to 500f, 500f to 500f)
			// The two fingers move apart from a gap of 200 at pointer down to 300, 400, 500 and
			// then 600.
			for (s in 3..6) touch(MotionEvent.ACTION_MOVE, 400f - s * 50 to 500f, 400f + s * 50 to 500f)
			touch(MotionEvent.ACTION_POINTER_UP or second, 100f to 500f, 700f to 500f)
			touch(MotionEvent.ACTION_UP, 100f to 500f)
		} finally {
			System.setOut(out)
		}
		// The component prints its scale to stdout, which the test captures to find 2.0.
		assertTrue(log.toString(), log.toString().contains("缩放比例： 2.0"))
		// A pinch must not also count as a click.
		assertTrue(Host.events.none { it.first == "alivcClick" })
		touch(MotionEvent.ACTION_DOWN, 120f to 240f)
		touch(MotionEvent.ACTION_UP, 120f to 240f)
		// A plain tap emits alivcClick with its coordinates as floats.
		assertEquals("alivcClick" to mapOf("lastX" to 120f, "lastY" to 240f), Host.events.last())
	}

	@Test
	fun beforeInitAndWithAWrongTypedKeyTheSdkIsNotReady() {
		// Before initSDK, setMute and startPreview both answer 1001, each with a different key.
		assertEquals(mapOf("code" to 1001, "on" to "请先初始化sdk"), call { comp.setMute(true, it) })
		assertEquals(mapOf("code" to 1001, "result" to "代码执行失败"), call { comp.startPreview(it) })
		// fps passed as a string must produce one type-error message on the listener.
		val answers = Host.jsCallback("cb").also { comp.initSDK(Map<String, Any>().apply { set("fps", "30") }, it) }.values
		assertEquals(mapOf("on" to "init配置项", "result" to "fps 类型错误，应为number类型 "), listener.values.single())
		assertEquals(1001, (answers.last() as? UTSJSONObject)?.get("code")) // the pusher was not created
		assertEquals(1001, call { comp.startPreview(it) }["code"])
	}

	@Test
	fun licenceRefusalLocksPushingAndUnmountDestroys() {
		assertEquals("licenseError", init()["result"])
		comp.componentSetUrl("rtmp://localhost:1935/live/t")
		comp.startPreview(null)
		// With the licence refused, startPush and stopPush answer 1001 even though preview has
		// started.
		assertEquals(mapOf("code" to 1001, "result" to "代码执行失败"), call { comp.startPush(it) })
		assertEquals(1001, call { comp.stopPush(it) }["code"])
		// Unmounting destroys the pusher, so later calls answer as if initSDK never ran.
		comp.unmounted()
		assertEquals("请先初始化sdk", call { comp.setMute(false, it) }["on"])
	}

	@Test
	fun zoomExposureAndWatermarkLimits() {
		init()
		comp.startPreview(null)
		val max = livePusher!!.maxZoom
		assertEquals(mapOf("code" to 0, "on" to "setZoom", "status" to "previewed"), call { comp.setZoom(max, it) })
		// A zoom one above maxZoom is refused with 1001 and a message.
		assertEquals(mapOf("code" to 1001, "message" to "数值过大"), call { comp.setZoom(max + 1, it) })
		val lo = livePusher!!.getSupportedMinExposure()
		val hi = livePusher!!.getSupportedMaxExposure()
		// Exposure at the supported max or min answers with a result text naming that limit. A
		// value one above the minimum answers code 0.
		assertEquals("曝光值max", call { comp.setExposure(hi, it) }["result"])
		assertEquals("曝光值min", call { comp.setExposure(lo, it) }["result"])
		assertEquals(0, call { comp.setExposure(lo + 1, it) }["code"])
		val mark = saveBitmapToCache(activity, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
		// Only the second argument changes, from 0.1 up to 0.4. The first three answers are code 0
		// and the fourth is 1002.
		val codes = (1..4).map { i -> call { comp.setWatermark(mark, i * 0.1, 0.1, 0.2, it) }["code"] }
		assertEquals(listOf(0, 0, 0, 1002), codes)
	}
}
