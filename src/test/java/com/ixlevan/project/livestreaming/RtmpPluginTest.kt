/*
 * These Robolectric tests drive RtmpPlugin with shadowed cameras and a loopback socket as the RTMP
 * endpoint. Before each test body runs, setUp registers one back camera, builds the plugin,
 * attaches its OpenGlView to an activity and reports the surface size, so preview is already
 * running. Live states are read back from Host.events as the detail maps of onLiveStateChange. The
 * plugin's rtmpCamera field, and that object's camera field, are read by reflection to inspect the
 * camera it really uses.
 */
package com.ixlevan.project.livestreaming

import android.hardware.Camera
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.alibaba.fastjson.JSONObject
import com.ixlevan.project.livestreaming.utils.PathUtils
import com.pedro.rtplibrary.rtmp.RtmpCamera1
import com.pedro.rtplibrary.view.OpenGlView
import host.Host
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RtmpPluginTest {
    private lateinit var plugin: RtmpPlugin
    private lateinit var view: OpenGlView
    /**
     * Port 0 picks a free port. With a backlog of 5, connections complete and queue even while
     * nothing calls accept.
     */
    private val endpoint = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    private val url = """{"url":"rtmp://127.0.0.1:${endpoint.localPort}/live/s"}"""

    private fun addCamera(id: Int, facing: Int) {
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing })
        // Every added camera reports zoom support with a maximum of 10, so the pinch test has room
        // to raise the zoom.
        Camera.open(id).parameters.apply { set("zoom-supported", "true"); set("max-zoom", 10) }
    }

    private fun json(s: String) = JSONObject.parseObject(s)
    /**
     * This runs the block with a fresh recording callback and returns the single value it was
     * invoked with. single fails if the callback got no value or several.
     */
    private fun call(block: (UniJSCallback) -> Unit) = Host.jsCallback("cb").also(block).values.single() as Map<*, *>
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    private fun rtmp() = field(plugin, "rtmpCamera") as RtmpCamera1
    private fun camera() = field(rtmp(), "camera") as Camera?
    private fun details() = Host.events.filter { it.first == "onLiveStateChange" }.map { (it.second as Map<*, *>)["detail"] as Map<*, *> }
    /**
     * This waits until at least as many states exist as expected, then requires the exact list.
     * Any extra, missing or reordered state therefore fails the test.
     */
    private fun awaitStates(vararg states: String) {
        Host.awaitUntil { details().size >= states.size }
        assertEquals(states.toList(), details().map { it["state"] })
    }

    @Before
    fun setUp() {
        ShadowCamera.clearCameraInfo()
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
        val activity = Host.activity()
        plugin = RtmpPlugin(Host.instance(activity), AbsVContainer<ViewGroup>(), AbsComponentData<Any>())
        listOf("onLoadView", "onLiveStateChange").forEach(plugin::addEvent)
        view = plugin.createView()
        activity.setContentView(view)
        // Idling the main looper gives the view its laid-out size. surfaceChanged is then called
        // directly, so the plugin starts preview on this holder.
        Host.idle()
        plugin.surfaceChanged(view.holder, 0, view.width, view.height)
    }

    @After
    fun tearDown() = endpoint.close()

    @Test
    fun loadsPreviewsAndStopsAllWhenTheSurfaceGoes() {
        // onLoadView must be the first event the plugin sends after setUp.
        assertEquals("onLoadView", Host.events.first().first)
        val cam = camera()!!
        assertTrue(shadowOf(cam).isPreviewing)
        assertSame(view.holder, shadowOf(cam).previewDisplay)
        plugin.startStream(json(url), null)
        awaitStates("start")
        plugin.startRecord(JSONObject())
        // Losing the surface while both streaming and recording must stop the stream, reporting
        // stop, and release the camera.
        plugin.surfaceDestroyed(view.holder)
        awaitStates("start", "stop")
        assertTrue(shadowOf(cam).isReleased)
        plugin.stopRecord() // recording already stopped: the gallery hears of nothing
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty())
    }

    @Test
    fun initVideoAndAudioPreparesAndStreamsToTheUrl() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT)
        val options = """{"frontCamera":true,"url":"rtmp://localhost:${endpoint.localPort}/live/s","video":{"size":{"width":640,"height":480}}}"""
        // Both prepare steps report true. The plugin then connects to the url in the options, here
        // given as localhost instead of 127.0.0.1.
        assertEquals(mapOf("prepareVideo" to true, "prepareAudio" to true), call { plugin.initVideoAndAudio(json(options), it) })
        // accept waits up to 5 s for the plugin's connection and throws if none arrives.
        endpoint.soTimeout = 5000
        endpoint.accept().close()
        awaitStates("start")
        assertTrue(rtmp().isFrontCamera)
        // frontCamera true must open id 1, the front camera added above, and not the back camera
        // 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(camera()).isPreviewing)
    }

    @Test
    fun startsAndStopsTheStream() {
        // A code of 0 in the callback means the start was accepted. The start state itself arrives
        // later, through an event.
        assertEquals(0, call { plugin.startStream(json(url), it) }["code"])
        awaitStates("start")
        plugin.stopStream()
        awaitStates("start", "stop")
    }

    @Test
    fun listsResolutionsAndSwitchesCamera() {
        // 1280x720 is added as the last supported preview size, so it is expected as the last
        // entry of the list.
        shadowOf(Camera.open(0).parameters).addSupportedPreviewSize(1280, 720)
        val sizes = call { plugin.getResolution(it) }["resolution"] as List<*>
        assertEquals(mapOf("width" to 1280, "height" to 720), sizes.last())
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT)
        // With a second camera present, the switch answers code 0, opens id 1 and keeps
        // previewing.
        assertEquals(0, call { plugin.switchCamera(it) }["code"])
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(camera()).isPreviewing)
    }

    @Test
    fun mutesAndRecordsIntoTheRecordFolder() {
        plugin.disableAudio()
        assertTrue(rtmp().isAudioMuted)
        plugin.enableAudio()
        assertFalse(rtmp().isAudioMuted)
        // A start followed by a stop must hand exactly one path to the media scanner. That file
        // has to exist inside the record folder.
        plugin.startRecord(JSONObject())
        plugin.stopRecord()
        val file = File(ShadowMediaScannerConnection.getSavedPaths().single())
        assertEquals(PathUtils.getRecordPath(), file.parentFile)
        assertTrue(file.exists())
    }

    @Test
    fun pinchZoomsAndTapFocuses() {
        // This builds a two-pointer move with pointers at x=10 and x=10+spread. Going from 50 to
        // 150 widens the gap threefold, which is expected to raise the zoom by exactly one step.
        fun pinch(spread: Float): MotionEvent {
            val props = Array(2) { i -> MotionEvent.PointerProperties().also { it.id = i } }
            val coords = Array(2) { i -> MotionEvent.PointerCoords().also { it.x = 10f + i * spread } }
            return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        val zoom = camera()!!.parameters.zoom
        plugin.onTouch(view, pinch(50f))
        plugin.onTouch(view, pinch(150f))
        assertEquals(zoom + 1, camera()!!.parameters.zoom)
        val t = SystemClock.uptimeMillis()
        // A down at the view centre must request autofocus. The focus area should be centred on 0,
        // the middle of the camera's -1000..1000 area coordinates.
        plugin.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus())
        assertEquals(0, camera()!!.parameters.focusAreas!!.single().rect.centerX())
    }

    @Test
    fun failedConnectionsAndAlreadyStreaming() {
        // A socket is bound and closed at once to get a port nothing listens on, so the connect is
        // refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).run { close(); localPort }
        plugin.startStream(json("""{"url":"rtmp://127.0.0.1:$closed/live/s"}"""), null)
        awaitStates("error")
        // This url has no port and only one path segment.
        plugin.startStream(json("""{"url":"rtmp://127.0.0.1/no-stream"}"""), null)
        awaitStates("error", "error")
        // 70000 is above the highest TCP port, 65535.
        plugin.startStream(json("""{"url":"rtmp://127.0.0.1:70000/live/s"}"""), null)
        awaitStates("error", "error", "error")
        // Every error detail must carry a msg, whichever way the start failed.
        assertTrue(details().all { it["msg"] != null })
        plugin.startStream(json(url), null) // not left streaming after a failure
        awaitStates("error", "error", "error", "start")
        // While a stream runs, a second start answers code 1 with this message instead of
        // connecting again.
        assertEquals(mapOf("code" to 1, "msg" to "It is streaming"), call { plugin.startStream(json(url), it) })
    }

    @Test
    fun oneCameraAudioOptionsAndRecordingTwice() {
        // With only the back camera registered, switching answers code 1 and a message.
        val switched = call { plugin.switchCamera(it) }
        assertEquals(1, switched["code"])
        assertNotNull(switched["msg"])
        // audio keys are read from "audio", not from the top level
        assertEquals(false, call { plugin.initVideoAndAudio(json("""{"audio":{"sampleRate":12345}}"""), it) }["prepareAudio"])
        assertEquals(true, call { plugin.initVideoAndAudio(json("""{"sampleRate":12345,"audio":{"sampleRate":16000}}"""), it) }["prepareAudio"])
        // The folder is emptied first, so the single file listed next is the one this start
        // created.
        PathUtils.getRecordPath().deleteRecursively()
        plugin.startRecord(JSONObject())
        // That file is deleted before the second start. The folder then stays empty only if the
        // second start created nothing.
        PathUtils.getRecordPath().listFiles()!!.single().delete()
        plugin.startRecord(JSONObject()) // already recording: no new file
        assertEquals(0, PathUtils.getRecordPath().list()!!.size)
        plugin.stopRecord()
        // The scanner's paths are cleared after the first stop, so an empty list proves the second
        // stop reported nothing.
        ShadowMediaScannerConnection.reset()
        plugin.stopRecord()
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty())
    }
}
