// The host's camera part for the camera component, shared by CameraExample and the tests: two
// Camera2 cameras on Robolectric's CameraManager and a display surface for the preview view
// (Robolectric's SurfaceView holder has no Surface).
package uts.sdk.modules.zhMLKit

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import host.Host
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import uts.SurfaceView.android.hybrid.CameraRenderer

/** A SurfaceView whose holder hands out a Surface, as a display's would. */
@Implements(SurfaceView::class)
class DisplaySurfaceView : ShadowSurfaceView() {
    private val displaySurface by lazy { Surface(SurfaceTexture(0)) }
    private val display = object : FakeSurfaceHolder() {
        override fun getSurface(): Surface = displaySurface
    }
    @Implementation
    override fun getHolder(): SurfaceHolder = display
}

object Cameras {
    val BACK = listOf(Size(640, 480), Size(1280, 720), Size(1920, 1080), Size(2400, 1080), Size(2048, 1536))
    val FRONT = listOf(Size(640, 480), Size(1280, 720))

    /** Back camera "0" (flash, zoom up to 4x) and front camera "1". */
    fun install(context: Context) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, BACK, true, 90))
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, FRONT, false, 270))
    }

    private fun characteristics(facing: Int, sizes: List<Size>, flash: Boolean, orientation: Int) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val c = shadowOf(it)
            c.set(CameraCharacteristics.LENS_FACING, facing)
            c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().apply { sizes.forEach { s -> addOutputSize(s) } }.build())
            c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            c.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
            c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            if (flash) c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        }

    /** Fires the preview surface's callbacks as a display does when the view is shown (or resized). */
    fun show(container: ViewGroup, width: Int = 1080, height: Int = 2400, created: Boolean = true) {
        val holder = (container.getChildAt(0) as SurfaceView).holder as ShadowSurfaceView.FakeSurfaceHolder
        holder.callbacks.toList().forEach {
            if (created) it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        }
    }

    /** Runs what is queued on the camera thread and the main looper. */
    fun settle() {
        repeat(2) {
            Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
                .filter { it.name == "CameraPreviewBackground" && it.isAlive }
                .forEach { shadowOf(it.looper).idle() }
            Host.idle()
        }
    }

    /** The camera's part that Robolectric's camera does not do: one frame into the image reader. */
    fun frame(renderer: CameraRenderer) {
        val surface = renderer.field<ImageReader>("imageReader").surface
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> CameraRenderer.field(name: String): T =
    CameraRenderer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
