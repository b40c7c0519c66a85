/*
 * Runs the camera-preview component on two Robolectric Camera2 cameras set up by Cameras, with
 * that file's surface and image shadows. The test creates the view, runs the load and layout
 * hooks, and fires the surface callbacks by hand. Calls into the component post work to a camera
 * thread, so Cameras.settle runs that thread and the main looper before results are read. It reads
 * private renderer fields by reflection and pushes one frame into the image reader by hand. The
 * returned photo is decoded to check it is a real JPEG.
 */
package uts.sdk.modules.zhMLKit

import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.widget.FrameLayout
import host.Host
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Base64
import javax.imageio.ImageIO

/** The runtime's part for the camera-preview component, on Robolectric's Camera2 cameras. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DisplaySurfaceView::class, FrameImage::class, JpegYuvImage::class])
class CameraExample {
    @Test
    fun run() {
        val activity = Host.activity()
        // The cameras must be registered before the component is created and looks them up.
        Cameras.install(activity)
        val component = ZhMLKitComponent(Host.instance(activity), AbsVContainer<FrameLayout>(), AbsComponentData<Any>())
        val view = component.createView()
        activity.setContentView(view)
        component.NVLoaded()
        component.NVLayouted()
        // Robolectric shows no view on its own, so the surface callbacks are fired here at
        // 1080x2400.
        Cameras.show(view)
        Cameras.settle()
        val r = cameraRenderer!!
        println(">> preview: available=${r.isPreviewAvailable()} back=${r.isBackCamera()} flash=${r.getSupportedFlashModes()}")

        component.getAvailableResolutions(Host.jsCallback(">> getAvailableResolutions"))
        component.getAvailableFpsRanges(Host.jsCallback(">> getAvailableFpsRanges"))
        // 1280x720 is in the back camera's size list.
        component.setResolution(1280, 720)
        Cameras.settle()
        println(">> setResolution(1280, 720): current=${r.getCurrentResolution()}")
        // 1000x700 is in no size list, so the printed value shows what the renderer kept.
        component.setResolution(1000, 700)
        println(">> setResolution(1000, 700): current=${r.getCurrentResolution()}")
        // 15-30 is one of the two fps ranges both cameras report.
        component.setFpsRange(15, 30)
        println(">> setFpsRange(15, 30): current=${r.getCurrentFpsRange()}")
        component.setFlashMode("torch", Host.jsCallback(">> setFlashMode(torch)"))
        // Only torch and strobe are tried, on the back camera that reports a flash.
        component.setFlashMode("strobe", Host.jsCallback(">> setFlashMode(strobe)"))
        // 2.5 is within the back camera's 4x limit. A centred 2.5x crop of the 4000x3000 active
        // array would be 1600x1200 at (1200, 900), for comparing with the printed crop.
        component.setZoomScale(2.5)
        Cameras.settle()
        println(">> setZoomScale(2.5): scale=${r.getCurrentZoomScale()} crop=" +
            r.field<CaptureRequest.Builder>("previewRequestBuilder").get(CaptureRequest.SCALER_CROP_REGION))
        // After the switch, the printed resolutions can be checked against the front camera's two
        // sizes.
        component.switchCamera(Host.jsCallback(">> switchCamera"))
        Cameras.settle()
        println(">> after switch: available=${r.isPreviewAvailable()} back=${r.isBackCamera()} resolutions=${r.getAvailableResolutions()}")

        component.startRecording(Host.jsCallback(">> startRecording"))
        Cameras.settle()
        component.isVideoRecording(Host.jsCallback(">> isVideoRecording"))
        component.stopRecording(Host.jsCallback(">> stopRecording"))
        Cameras.settle()

        // The recorder still keeps the value for the checks below.
        val photo = Host.jsCallback(">> takePhoto", print = false) // its image is too long to print
        component.takePhoto(photo)
        Cameras.settle()
        val reader = r.field<ImageReader>("imageReader")
        val request = r.field<CaptureRequest.Builder>("previewRequestBuilder").build()
        // The check is whether the reader's surface is a target of the preview request.
        println(">> takePhoto: image reader ${reader.width}x${reader.height} in the session's request=${request.containsTarget(reader.surface)}")
        // Robolectric's camera delivers no frames, so one canvas is posted to the reader's
        // surface, and FrameImage supplies its planes.
        Cameras.frame(r)
        Cameras.settle()
        // single() throws unless takePhoto answered exactly once. Its "path" entry holds a JSON
        // string.
        val answer = JSONObject((photo.values.single() as Map<*, *>)["path"] as String)
        val image = answer.getString("image")
        // The part before the comma is a data-URL header and is dropped before Base64 decoding.
        // ImageIO then reads the result as a JPEG.
        val jpeg = ImageIO.read(Base64.getDecoder().decode(image.substringAfter(",")).inputStream())
        println(">> takePhoto: {width=${answer.getInt("width")}, height=${answer.getInt("height")}, rotation=${answer.getInt("rotation")}, " +
            "image=${image.substringBefore(",")},… (${image.length} characters)}, decoded JPEG ${jpeg.width}x${jpeg.height}")

        component.NVUnloaded()
        // The renderer is printed after unload to show whether the top-level reference was
        // cleared.
        println(">> NVUnloaded: available=${r.isPreviewAvailable()} renderer=$cameraRenderer")
    }
}
