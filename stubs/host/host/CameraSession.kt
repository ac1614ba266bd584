// Stand-in for the camera hardware's output, which Robolectric's camera sessions do not produce:
// while a repeating request runs, the session reports a frame's capture result every 100 ms; a
// single capture reports its result, and each ImageReader it targets receives a JPEG picture (of a
// plain scene, encoded by the JDK) of the reader's size. Installed for every Robolectric run
// through robolectric.properties.
package host

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.TotalCaptureResultBuilder

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession
    private val main = Handler(Looper.getMainLooper())
    private var repeating: Runnable? = null
    private var sequence = 0

    private var afState = CaptureResult.CONTROL_AF_STATE_INACTIVE
    private var scanFrames = 0

    /** Auto focus: a trigger starts a scan of a few frames, which then locks focused. */
    private fun focus(request: CaptureRequest): Int {
        val mode = request.get(CaptureRequest.CONTROL_AF_MODE)
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> scanFrames = 3
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> afState = CaptureResult.CONTROL_AF_STATE_INACTIVE
        }
        afState = when {
            // After a trigger start, the trigger frame and the next two report ACTIVE_SCAN and the
            // fourth and later report FOCUSED_LOCKED, whereas a real device's scan length depends
            // on the scene and can end in NOT_FOCUSED_LOCKED.
            scanFrames-- > 0 -> CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
            afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ->
                CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE || mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO ->
                CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
            else -> CaptureResult.CONTROL_AF_STATE_INACTIVE
        }
        return afState
    }

    private fun frame(
        request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, run: (Runnable) -> Unit,
        timestamp: Long = SystemClock.elapsedRealtimeNanos()
    ) {
        val frameNumber = frames++
        val builder = TotalCaptureResultBuilder.newBuilder()
        // the camera does what it is asked: each control of the request stands in its result
        for (key in echoed) {
            val value = request.get(key) ?: continue
            resultKeys[key.name]?.let { builder.set(it, value) }
        }
        val result = builder.set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AF_STATE, focus(request))
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_READY)
            .build()
            // a result answers its request: CameraX finds the request's tags on it
            .also { CaptureResult::class.java.getDeclaredField("mRequest").apply { isAccessible = true }.set(it, request) }
        run(Runnable {
            callback?.onCaptureStarted(session, request, timestamp, frameNumber)
            callback?.onCaptureCompleted(session, request, result)
        })
    }

    private fun repeat(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, run: (Runnable) -> Unit): Int {
        repeating?.let { main.removeCallbacks(it) }
        repeating = object : Runnable {
            override fun run() {
                frame(request, callback, run)
                // Results come every 100 ms on the main looper whatever frame rate the request
                // asks for, unlike a real session, which paces them by the sensor's frames.
                main.postDelayed(this, 100)
            }
        }.also { main.post(it) }
        return ++sequence
    }

    private fun single(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, run: (Runnable) -> Unit): Int {
        val id = ++sequence
        val timestamp = SystemClock.elapsedRealtimeNanos()
        // Every ImageReader target gets a JPEG whatever the reader's format, whereas a real device
        // fills each reader in its own format.
        request.targets.forEach { picture(it, timestamp) }
        frame(request, callback, run, timestamp)
        run(Runnable { callback?.onCaptureSequenceCompleted(session, id, frames - 1) })
        return id
    }

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        repeat(request, callback) { (handler ?: main).post(it) }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        repeat(request, callback, executor::execute)

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        single(request, callback) { (handler ?: main).post(it) }

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        single(request, callback, executor::execute)

    @Implementation
    protected fun captureBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        requests.map { capture(it, callback, handler) }.last()

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        requests.map { captureSingleRequest(it, executor, callback) }.last()

    @Implementation
    protected fun stopRepeating() {
        repeating?.let { main.removeCallbacks(it) }
        repeating = null
    }

    @Implementation
    protected fun abortCaptures() = stopRepeating()

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    companion object {
        private var frames = 0L
        /** the controls whose settings a result reports back */
        private val echoed = listOf(
            CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AWB_MODE,
            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.FLASH_MODE,
            CaptureRequest.CONTROL_AF_REGIONS, CaptureRequest.CONTROL_AE_REGIONS, CaptureRequest.CONTROL_AWB_REGIONS
        )
        @Suppress("UNCHECKED_CAST")
        private val resultKeys = CaptureResult::class.java.fields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .mapNotNull { it.get(null) as? CaptureResult.Key<Any?> }
            .associateBy { it.name }
        /** the JPEG pictures each reader has been given and not yet handed out */
        private val pictures = ConcurrentHashMap<ImageReader, ConcurrentLinkedQueue<Picture>>()

        /** Gives an ImageReader's surface a JPEG picture of the reader's size. */
        private fun picture(surface: Surface, timestamp: Long) {
            val owner = surface.javaClass.declaredFields.firstOrNull { it.name == "this\$0" } ?: return
            val shadow = owner.apply { isAccessible = true }.get(surface) as? ShadowImageReader ?: return
            val reader = ShadowImageReader::class.java.getDeclaredField("imageReader").apply { isAccessible = true }.get(shadow) as ImageReader
            val scene = BufferedImage(reader.width, reader.height, BufferedImage.TYPE_INT_RGB)
            scene.createGraphics().apply {
                paint = GradientPaint(0f, 0f, Color(0x3060C0), reader.width.toFloat(), reader.height.toFloat(), Color(0xF0C040))
                fillRect(0, 0, reader.width, reader.height)
                dispose()
            }
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(scene, "jpg", it) }.toByteArray()
            pictures.getOrPut(reader) { ConcurrentLinkedQueue() }.add(Picture(jpeg, timestamp))
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }

        /** The next picture a reader hands out. */
        fun next(reader: ImageReader): Picture? = pictures[reader]?.poll()
    }
}

/** A JPEG picture and the time its frame was captured. */
class Picture(val jpeg: ByteArray, val timestamp: Long) {
    val plane = object : Image.Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    }
}

/** An Image that a reader given a picture hands out: its plane holds the JPEG bytes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class CameraPicture : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image
    private val picture by lazy {
        CameraSession.next(image.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(image) as ImageReader)
    }

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> = listOfNotNull(picture?.plane).toTypedArray()

    @Implementation
    protected fun getTimestamp(): Long = picture?.timestamp ?: 0
}

/** ImageReaders take the session's pictures in either graphics mode. */
@Implements(ImageReader::class)
class CameraImageReader : ShadowImageReader()
