// The host's part for the RTMP component: a back camera (a front one added later), the page's
// events, the view and its surface, a local TCP listener as the stream endpoint, then each script
// method in turn.
package com.ixlevan.project.livestreaming

import android.graphics.PixelFormat
import android.hardware.Camera
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.alibaba.fastjson.JSONObject
import host.Host
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RtmpExample {
    /**
     * Registers the camera with ShadowCamera, then opens it once to mark zoom as supported with a
     * maximum of 10, which the pinch steps at the end rely on. release() frees the camera so the
     * component can open it.
     */
    private fun addCamera(id: Int, facing: Int) {
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing })
        Camera.open(id).apply {
            parameters.set("zoom-supported", "true")
            parameters.set("max-zoom", 10)
            release()
        }
    }

    /**
     * Host.instance clears the shared event list, so these counts start at zero for this
     * component.
     */
    private fun liveEvents() = Host.events.filter { it.first == "onLiveStateChange" }

    /**
     * Two pointers at y=200: one at x=100, the other at x=100+spread. Calls with spread 100 and
     * then 300 widen the gap from 100 to 300 px, which reads as a spreading pinch.
     */
    private fun pinch(spread: Float): MotionEvent {
        val props = Array(2) { i -> MotionEvent.PointerProperties().also { it.id = i } }
        val coords = Array(2) { i -> MotionEvent.PointerCoords().also { it.x = 100f + i * spread; it.y = 200f } }
        val t = SystemClock.uptimeMillis()
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun run() {
        // Only the back camera exists at first, so the first switchCamera runs with a single
        // camera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
        val activity = Host.activity()
        val component = RtmpPlugin(Host.instance(activity), AbsVContainer<ViewGroup>(), AbsComponentData<Any>())
        listOf("onLoadView", "onLiveStateChange").forEach(component::addEvent)
        val view = component.createView()
        activity.setContentView(view)
        // Idling the main looper lets layout run, so view.width and view.height are set before
        // surfaceChanged gets them.
        Host.idle()
        component.surfaceCreated(view.holder)
        component.surfaceChanged(view.holder, PixelFormat.RGBA_8888, view.width, view.height)

        // Port 0 lets the system pick a free port on loopback. The listener only accepts
        // connections and reads nothing.
        val endpoint = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val url = "rtmp://127.0.0.1:${endpoint.localPort}/live/demo"
        println("endpoint: $url")
        component.getResolution(Host.jsCallback("getResolution"))
        component.switchCamera(Host.jsCallback("switchCamera (back only)"))
        // The front camera is added only now, so initVideoAndAudio with frontCamera true has one
        // to open.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT)
        val options = JSONObject.parseObject(
            """{"frontCamera":true,"url":"$url","video":{"bitRate":1200000,"frameRate":25},"audio":{"bitrate":65536,"sampleRate":48000,"isStereo":false}}"""
        )
        component.initVideoAndAudio(options, Host.jsCallback("initVideoAndAudio (frontCamera: true)"))
        // The last opened id shows which camera the component chose, and its facing is read from
        // the registered camera info.
        val inUse = ShadowCamera.getLastOpenedCameraId()
        val facing = Camera.CameraInfo().also { Camera.getCameraInfo(inUse, it) }.facing
        println("initVideoAndAudio: camera $inUse in use (${if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"})")
        endpoint.soTimeout = 5000
        // accept blocks for at most the 5000 ms set above and throws SocketTimeoutException if
        // nothing connects. use closes the accepted socket at once.
        endpoint.accept().use { println("endpoint: connection from ${it.remoteSocketAddress}") }
        Host.awaitUntil { liveEvents().isNotEmpty() }
        component.startStream(JSONObject.parseObject("""{"url":"$url"}"""), Host.jsCallback("startStream again"))
        component.stopStream()
        // Stopping must add a second onLiveStateChange event after the first.
        Host.awaitUntil { liveEvents().size == 2 }

        // Binding and closing at once yields a port with no listener, so the next connection
        // attempt is refused and a third event is expected.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).run { close(); localPort }
        component.startStream(JSONObject.parseObject("""{"url":"rtmp://127.0.0.1:$closed/live/demo"}"""), Host.jsCallback("startStream to a closed port"))
        Host.awaitUntil { liveEvents().size == 3 }
        endpoint.close()

        component.switchCamera(Host.jsCallback("switchCamera (to the back camera)"))
        component.disableAudio()
        component.enableAudio()
        println("disableAudio, enableAudio: done")

        // The saved paths are whatever the component passed to the media scanner, and each is
        // checked for a file on disk.
        component.startRecord(JSONObject())
        component.stopRecord()
        val recorded = ShadowMediaScannerConnection.getSavedPaths()
        println("recorded: ${recorded.map { "$it (exists ${File(it).exists()})" }}")

        component.onTouch(view, pinch(100f))
        component.onTouch(view, pinch(300f))
        // Camera 0 is opened again only to read the zoom value that the two pinch moves left.
        println("pinch: back camera zoom ${Camera.open(0).parameters.zoom}")
        val t = SystemClock.uptimeMillis()
        // A tap at the horizontal centre, a quarter of the way down the view.
        component.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 4f, 0))
        println("tap: focus areas ${Camera.open(0).parameters.focusAreas?.map { it.rect }}")
        // The idle runs main-looper work queued by surfaceDestroyed before the test ends.
        component.surfaceDestroyed(view.holder)
        Host.idle()
    }
}
