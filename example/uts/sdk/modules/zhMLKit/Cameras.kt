// The host's camera part for the camera component, shared by CameraExample and the tests: two
// Camera2 cameras on Robolectric's CameraManager, a display surface for the preview view
// (Robolectric's SurfaceView holder has no Surface), and the frame and JPEG encoder that a device
// gives the image reader (Robolectric's images have no planes; its YuvImage encodes nothing).
package uts.sdk.modules.zhMLKit

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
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
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import uts.SurfaceView.android.hybrid.CameraRenderer
import java.awt.image.BufferedImage
import java.io.OutputStream
import java.nio.ByteBuffer
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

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

/**
 * Stands in for the camera's frame in an image reader's image: the Y, U and V planes of a
 * YUV_420_888 frame of the image's size in NV21 layout (V and U interleaved, pixel stride 2), a
 * grey ramp from left to right.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FrameImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        val (w, h) = image.width to image.height
        val frame = ByteBuffer.wrap(ByteArray(w * h * 3 / 2) { if (it < w * h) (it % w * 255 / w).toByte() else -128 })
        val type = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        fun plane(at: Int, size: Int, pixelStride: Int): Any = ReflectionHelpers.callConstructor(type, from(image.javaClass, image),
            from(Int::class.java, w), from(Int::class.java, pixelStride), from(ByteBuffer::class.java, frame.slice(at, size)))
        val planes = listOf(plane(0, w * h, 1), plane(w * h + 1, w * h / 2 - 1, 2), plane(w * h, w * h / 2 - 1, 2))
        return java.lang.reflect.Array.newInstance(type, numPlanes).also { a -> planes.forEachIndexed { i, p -> java.lang.reflect.Array.set(a, i, p) } }
    }
}

/** Stands in for YuvImage's native JPEG compressor: an NV21 frame to JPEG through javax.imageio. */
@Implements(YuvImage::class)
class JpegYuvImage {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeCompressToJpeg(yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
                                 quality: Int, stream: OutputStream, storage: ByteArray): Boolean {
            fun byte(i: Int) = yuv[i].toInt() and 0xff
            fun channel(v: Double) = v.toInt().coerceIn(0, 255)
            val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until height) for (x in 0 until width) {
                val l = byte(offsets[0] + y * strides[0] + x)
                val vu = offsets[1] + y / 2 * strides[1] + x / 2 * 2
                val (v, u) = byte(vu) - 128 to byte(vu + 1) - 128
                rgb.setRGB(x, y, channel(l + 1.402 * v) shl 16 or (channel(l - 0.344 * u - 0.714 * v) shl 8) or channel(l + 1.772 * u))
            }
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f }
            ImageIO.createImageOutputStream(stream).use { writer.output = it; writer.write(null, IIOImage(rgb, null, null), param) }
            return true
        }
    }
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
