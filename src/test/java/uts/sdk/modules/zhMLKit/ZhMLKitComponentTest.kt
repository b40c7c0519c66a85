/*
 * Robolectric tests that drive the ZhMLKitComponent camera view through the host's load, layout
 * and unload calls. They check results through the JS-style callback answers and through the
 * CameraRenderer's own state and preview request. Each test starts from load(), which builds the
 * component, shows and settles its view, then keeps the shared cameraRenderer as r. unload() then
 * calls NVUnloaded. call() and request() are the two probes: one records a component method's
 * single callback answer, the other reads a key from the renderer's pending preview request.
 */
package uts.sdk.modules.zhMLKit

import android.app.Activity
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import host.Host
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay
import uts.SurfaceView.android.hybrid.CameraRenderer
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DisplaySurfaceView::class, FrameImage::class, JpegYuvImage::class])
class ZhMLKitComponentTest {
    private lateinit var component: ZhMLKitComponent
    private lateinit var view: FrameLayout
    /**
     * The renderer held since load; tests that switch views or unload compare it with the current
     * global cameraRenderer, which may have changed or become null.
     */
    private lateinit var r: CameraRenderer

    @Before
    fun load() {
        // Steps run in host order: create the view, attach it, loaded, layouted, then show and
        // settle so the camera opens; the `!!` on cameraRenderer throws if it is still null at
        // that point.
        val activity = Host.activity()
        Cameras.install(activity)
        component = ZhMLKitComponent(Host.instance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>())
        view = component.createView()
        activity.setContentView(view)
        component.NVLoaded()
        component.NVLayouted()
        Cameras.show(view)
        Cameras.settle()
        r = cameraRenderer!!
    }

    @After
    fun unload() = component.NVUnloaded()

    /**
     * Settles after the call so answers posted from camera work are recorded; single() throws
     * unless exactly one answer arrived, which also catches double callbacks.
     */
    private fun call(method: (Host.Recorder) -> Unit) =
        Host.jsCallback("cb").also { method(it); Cameras.settle() }.values.single() as Map<*, *>
    /**
     * Reads what the next preview request would carry, straight from the renderer's
     * previewRequestBuilder, not from a request already sent.
     */
    private fun <T> request(key: CaptureRequest.Key<T>) = r.field<CaptureRequest.Builder>("previewRequestBuilder").get(key)
    /**
     * Builds the exact JSON string the component answers with; for example, Size(1920, 1080)
     * becomes [{"width":1920,"height":1080}], keys in map order.
     */
    private fun sizes(list: List<Size>) = gson.toJson(list.map { mapOf("width" to it.width, "height" to it.height) })

    @Test
    fun previewOpensTheBackCameraAndListsItsModes() {
        assertTrue(r.isPreviewAvailable() && r.isBackCamera())
        // The expected data is a JSON string, not a list, so key order and spacing must match what
        // the component produces.
        assertEquals(mapOf("code" to 0, "data" to sizes(Cameras.BACK)), call(component::getAvailableResolutions))
        assertEquals(mapOf("code" to 0, "data" to """[{"min":15,"max":30},{"min":30,"max":30}]"""),
            call(component::getAvailableFpsRanges))
        assertEquals(listOf("off", "on", "auto", "torch"), r.getSupportedFlashModes())
    }

    @Test
    fun resolutionFpsAndZoomReachThePreviewRequest() {
        component.setResolution(1280, 720)
        Cameras.settle()
        component.setFpsRange(15, 30)
        assertEquals(mapOf("width" to 1280, "height" to 720), r.getCurrentResolution())
        assertEquals(Size(1280, 720), r.field<Size>("optimalSize")) // the preview buffer follows
        assertEquals(Range(15, 30), request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
        component.setZoomScale(2)
        Cameras.settle()
        // At 2x the crop is half the sensor area each way and centred; a 4000x3000 array gives
        // 2000x1500 starting at (1000, 750).
        assertEquals(Rect(1000, 750, 3000, 2250), request(CaptureRequest.SCALER_CROP_REGION))
        // Zoom moves from 2 to 3, which is the starting 2 times the last step's span ratio,
        // 900/600 = 1.5.
        pinch(400f, 600f, 900f)
        assertEquals(3f, r.getCurrentZoomScale())
    }

    @Test
    fun flashModeIsSetOrRefused() {
        assertEquals(mapOf("code" to 0), call { component.setFlashMode("torch", it) })
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request(CaptureRequest.FLASH_MODE))
        // "strobe" is not among the back camera's off/on/auto/torch modes, so the answer is code
        // -1 with the message.
        assertEquals(mapOf("code" to -1, "message" to "设置闪光灯模式失败"), call { component.setFlashMode("strobe", it) })
    }

    @Test
    fun switchCameraGoesFrontAndBack() {
        // This answer carries only isFront and has no code key.
        assertEquals(mapOf("isFront" to true), call(component::switchCamera))
        assertTrue(r.isPreviewAvailable() && !r.isBackCamera())
        assertEquals(sizes(Cameras.FRONT), call(component::getAvailableResolutions)["data"])
        // The front camera lists no flash modes, so any flash request on it is refused (see
        // flashModesAreNormalisedAndNeedAFlash).
        assertEquals(emptyList<String>(), r.getSupportedFlashModes())
        call(component::switchCamera)
        assertTrue(r.isPreviewAvailable() && r.isBackCamera())
    }

    @Test
    fun recordingStartsAndStopsWithAFile() {
        assertEquals(mapOf("code" to 0, "isRecording" to false), call(component::isVideoRecording))
        assertEquals(mapOf("isRecording" to true), call(component::startRecording))
        assertEquals(mapOf("code" to 0, "isRecording" to true), call(component::isVideoRecording))
        val path = call(component::stopRecording)["path"] as String
        assertTrue(path.endsWith(".mp4") && File(path).exists())
        assertEquals(false, call(component::isVideoRecording)["isRecording"])
        assertTrue(r.isPreviewAvailable())
    }

    @Test
    fun takePhotoJoinsTheImageReaderAndAnswersWithJpeg() {
        val cb = Host.jsCallback("takePhoto", print = false)
        component.takePhoto(cb)
        Cameras.settle()
        val reader = r.field<ImageReader>("imageReader")
        // Taking a photo adds the image reader's surface as a target of the preview request, so
        // frames reach the reader.
        assertTrue(r.field<CaptureRequest.Builder>("previewRequestBuilder").build().containsTarget(reader.surface))
        // A frame has to be delivered and then settled before the capture completes and
        // isTakingScreenshot is cleared.
        Cameras.frame(r)
        Cameras.settle()
        assertFalse(r.field<Boolean>("isTakingScreenshot"))
        // The "path" value is a JSON object string holding a data URI and the size, not a file
        // path.
        val photo = JSONObject((cb.values.single() as Map<*, *>)["path"] as String)
        val image = photo.getString("image")
        assertTrue(image.startsWith("data:image/jpeg;base64,"))
        val jpeg = ImageIO.read(Base64.getDecoder().decode(image.substringAfter(",")).inputStream())
        // The decoded JPEG and the reported width and height must both equal the reader's size.
        assertEquals(listOf(reader.width, reader.height), listOf(jpeg.width, jpeg.height))
        assertEquals(listOf(reader.width, reader.height), listOf(photo.getInt("width"), photo.getInt("height")))
    }

    @Test
    fun unloadReleasesTheCamera() {
        component.NVUnloaded()
        // Unload clears the global renderer and stops the preview of the one still held in r.
        assertTrue(cameraRenderer == null && !r.isPreviewAvailable())
        // Live threads are checked by name, so the background preview thread must have ended, not
        // merely gone idle.
        assertFalse(Thread.getAllStackTraces().keys.any { it is HandlerThread && it.name == "CameraPreviewBackground" })
        // Once unloaded, the component answers code -1 to camera queries.
        assertEquals(-1, call(component::getAvailableResolutions)["code"])
    }

    /** A second camera view, loaded while the first one lives. */
    private fun loadAnother() = ZhMLKitComponent(Host.instance(view.context as Activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>())
        .also { Cameras.show(it.createView()); Cameras.settle() }

    @Test
    fun aSecondViewTakesOverTheCameraAndEachUnloadsItsOwn() {
        val second = loadAnother()
        // Opening a second view stops the first renderer's preview; the global now points at the
        // new one.
        assertTrue(!r.isPreviewAvailable() && cameraRenderer!!.isPreviewAvailable())
        val next = cameraRenderer
        component.NVUnloaded()
        // Unloading the first view must leave the second view's renderer in place.
        assertSame(next, cameraRenderer)
        second.NVUnloaded()
        assertEquals(null, cameraRenderer)
    }

    @Test
    fun recordingTurnedWithTheScreenIsUpright() {
        // The rotation is set before the second view loads, so that view starts in landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        val landscape = loadAnother()
        assertEquals(mapOf("isRecording" to true), call(landscape::startRecording))
        // back sensor 90° with the screen turned 90°: no turn left to hint
        assertEquals(0, cameraRenderer!!.field<CaptureRequest.Builder>("previewRequestBuilder").get(CaptureRequest.JPEG_ORIENTATION))
        landscape.NVUnloaded()
    }

    @Test
    fun onlyReportedResolutionsAndFpsRangesAreTaken() {
        // Only sizes in the reported list are taken: 1080x1920 is the portrait order of a listed
        // size, and 1000x700 is absent; neither call changes the 1920x1080 in use.
        assertFalse(r.setResolution(1080, 1920))
        assertFalse(r.setResolution(1000, 700))
        // 15..31 matches neither reported range (15..30, 30..30), so it is refused while 30..30 is
        // taken.
        assertFalse(r.setFpsRange(15, 31))
        assertEquals(mapOf("width" to 1920, "height" to 1080), r.getCurrentResolution())
        assertTrue(r.setFpsRange(30, 30))
    }

    @Test
    fun flashModesAreNormalisedAndNeedAFlash() {
        // Mode names are matched without case and stored lower-case: "TORCH" becomes "torch".
        assertTrue(r.setFlashMode("TORCH") && r.flashMode == "torch")
        assertTrue(r.setFlashMode("Auto") && r.flashMode == "auto")
        // After "auto" the request's FLASH_MODE key stays OFF, unlike torch, which sets
        // FLASH_MODE_TORCH.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, request(CaptureRequest.FLASH_MODE))
        r.switchCamera()
        Cameras.settle()
        // The front camera has no flash modes, so "on" is refused.
        assertFalse(r.setFlashMode("on"))
    }

    @Test
    fun zoomStaysWithinOneAndTheCameraMaximum() {
        // Accepted zoom runs from 1 to the camera maximum inclusive: 0.9 and 4.01 are refused, 4
        // is taken.
        assertFalse(r.setZoomScale(0.9f))
        assertFalse(r.setZoomScale(4.01f))
        assertTrue(r.setZoomScale(4f))
        // A pinch to twice the span would give 8, but it is held at the back camera's 4.
        pinch(600f, 800f, 1600f)
        assertEquals(4f, r.getCurrentZoomScale())
        r.switchCamera()
        Cameras.settle()
        // Switching cameras resets zoom to 1; the front camera reports a maximum of 10.
        assertEquals(1f, r.getCurrentZoomScale())
        assertEquals(10f, r.getMaxZoomScale())
    }

    @Test
    fun previewAndRecordSizesFollowTheScreen() {
        // Portrait: the landscape-sensor size nearest 2.5 MP for preview, 16:9 for recording.
        assertEquals(Size(2400, 1080), r.field<Size>("optimalSize"))
        // The recording size is chosen separately from the preview size.
        assertEquals(Size(1920, 1080), r.field<Size>("optimalRecordSize"))
        r.switchCamera()
        Cameras.settle()
        // The front camera's preview size is picked again by the same portrait rule.
        assertEquals(Size(1280, 720), r.field<Size>("optimalSize"))
        // Landscape: the largest size up to 1920x1080.
        Cameras.show(view, 2400, 1080, created = false)
        Cameras.settle()
        // The switch back makes the back camera pick its sizes under the new landscape view.
        r.switchCamera()
        Cameras.settle()
        assertEquals(Size(1920, 1080), r.field<Size>("optimalSize"))
    }

    /** Two fingers on the preview, spreading from span `a` through `b` to `c` pixels. */
    private fun pinch(a: Float, b: Float, c: Float) {
        // Fingers sit span apart around x = 540: pointer i is at 540 + span × (i − 0.5), so span
        // 400 puts them at 340 and 740.
        fun touch(action: Int, span: Float, n: Int = 2) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it } },
            Array(n) { MotionEvent.PointerCoords().apply { x = 540 + span * (it - 0.5f); y = 1200f } },
            0, 0, 1f, 1f, 0, 0, 0, 0))
        // The first finger goes down alone (n = 1), at 540 − a/2.
        touch(MotionEvent.ACTION_DOWN, a, 1)
        // The pointer index 1 is shifted into the action's pointer-index bits, marking the second
        // finger as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), a)
        touch(MotionEvent.ACTION_MOVE, b)
        touch(MotionEvent.ACTION_MOVE, c)
        Cameras.settle()
    }
}
