/*
 * Provides the shared base for camera fragments. Subclasses supply the preview view, the focus
 * view and the camera binding, and the base keeps per-class configuration, a single-thread
 * executor, the orientation and the tap-to-focus overlay. Configuration lives in an
 * activity-scoped view model, keyed by the concrete class's simple name. Focus drawing builds the
 * focus frame and exposure indicator in a small cached bitmap, then copies it into a screen-sized
 * bitmap shown in the focus view, and dismissFocusRect later clears that view. Extension functions
 * at the end expose getter-style names for some properties.
 */
package app.camera.fragment

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toFile
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import app.camera.config.CameraConfig
import app.camera.datastore.AppPreferences
import app.camera.event.CameraEvent
import app.viewmodel.CameraViewModel
import com.torteren.camera.R
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class AbsCameraFragment : BaseFragment(), ICameraFragment {

    /**
     * Scoped to the activity's view model store, so every fragment in the same activity gets the
     * same instance.
     */
    val configViewModel: CameraViewModel by createViewModelLazy(
        CameraViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelProviderFactory })
    /**
     * Created on first access. One worker thread means submitted tasks run one at a time, in
     * submission order; it is shut down when the fragment is destroyed.
     */
    private val executorLazy: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * The executor is lazy, so reading it here creates it just to shut it down if no task was ever
     * submitted.
     */
    override fun onDestroy() {
        super.onDestroy()
        executorLazy.shutdown()
    }

    abstract val previewView: View
    abstract fun onCameraReady()
    /** rebinds the camera */
    open fun onReady() = onCameraReady()
    abstract fun setBitmapCallback(p: (cameraFragment: AbsCameraFragment, result: Bitmap?) -> Unit)
    abstract val focusView: ImageView
    open fun getPreviewContainer(): View = previewView
    /** the view is up and the camera can take a transition */
    fun isReady() = isResumed
    open fun canFocus() = isReady()
    open val isCameraBound get() = isPreviewBound()
    /**
     * 14 is binary 1110. isVideo reads bit 4 (value 16), so this default leaves it unset.
     */
    open val flags = 14
    /**
     * Returns 0 for ratio 0 or 1 and 74.dpi for any other ratio, the same value applyPreviewRatio
     * uses as top padding.
     */
    fun previewTopInset(ratio: Int = currentConfig.ratio): Int {
        return 0.takeIf { ratio == 0 || ratio == 1 } ?: 74.dpi
    }

    /**
     * Ratio 0 gives 3:4, ratio 1 uses the decor view's width:height (for example 1080:2340), and
     * any other value gives 1:1. The decor view size is read at call time.
     */
    fun applyPreviewRatio(constraintLayout: ConstraintLayout, targetId: Int, ratio: Int) {
        val size = requireActivity().window.decorView.let { it.width to it.height }
        ConstraintSet().let { constraintSet ->
            constraintSet.clone(constraintLayout)
            constraintSet.getConstraint(targetId).layout.dimensionRatio =
                "3:4".takeIf { ratio == 0 }
                    ?: "${size.first}:${size.second}".takeIf { ratio == 1 } ?: "1:1"
            constraintLayout.setConstraintSet(constraintSet)
        }
        constraintLayout
            .setPadding(0, 0.takeIf { ratio == 0 || ratio == 1 } ?: 74.dpi, 0, 0)
    }

    private var focusJob: Job? = null

    /**
     * Each call cancels any pending clear and restarts the timer, so the overlay is cleared 3
     * seconds after the last call; the job runs in lifecycleScope and ends with the fragment's
     * lifecycle.
     */
    fun dismissFocusRect(focusRect: ImageView) {
        focusJob?.cancel()
        focusJob = lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            focusRect.setImageBitmap(null)
        }
    }

    private val focusRectSourceBitmap: Bitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.focus, null)
    }
    private val evIndicatorBitmap: Bitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.ev_indicator, null)
    }
    /**
     * Fixed 134 dp square holding the focus frame and exposure track, redrawn in place on every
     * drawFocusRect call.
     */
    private val focusRectBitmapCache: Bitmap by lazy {
        Bitmap.createBitmap(134f.dp.toInt(), 134f.dp.toInt(), Bitmap.Config.ARGB_8888)
    }
    /**
     * Sized from the system display metrics; the cached square is copied into it at the touch
     * point, and the same bitmap is handed to the focus view each time.
     */
    private val focusRectBitmap: Bitmap by lazy {
        Resources.getSystem().displayMetrics.let {
            Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)
        }
    }
    /**
     * Shared by all drawing calls; drawFocusRect sets its colour and stroke width before use.
     */
    private val paint = Paint()

    /**
     * False when no clear has been scheduled yet, or once it has run or been cancelled.
     */
    fun isFocusJobActive() = focusJob?.isActive ?: false

    internal var orientation = 0

    open fun setOrientation(value: Int) {
        orientation = value
    }

    /**
     * Picks x or y by orientation and returns it as a percentage of the preview width or height,
     * negated at 90 and 180 degrees. For example, at orientation 0 with a 2000-pixel-high preview,
     * y = 500 gives 25.
     */
    fun convertToPercent(x: Float, y: Float): Float {
        // Maps orientation into 0..359 for values of -360 and above; -90 becomes 270.
        val rotation = Math.abs((orientation + 360) % 360)
        return if (rotation == 90) {
            -x * 100 / previewView.width
        } else if (rotation == 180) {
            -y * 100 / previewView.height
        } else if (rotation == 270) {
            x * 100 / previewView.width
        } else {
            y * 100 / previewView.height
        }
    }

    /**
     * x and y are in preview pixels, exposurePercent is expected in 0..100 to place the indicator
     * on its track, and hasJob only decides whether the scale animation runs.
     */
    fun drawFocusRect(focusRect: ImageView, x: Float, y: Float, exposurePercent: Float, hasJob: Boolean) {
        paint.color = resources.getColor(R.color.yellow_500, null)
        val canvas = Canvas(focusRectBitmapCache)
        // Rotating about the centre turns the contents with the device while the square stays in
        // place.
        canvas.rotate(orientation.toFloat(), canvas.width / 2f, canvas.height / 2f)
        val offset = 56.75f.dp
        /**
         * Mirror the indicator when it would otherwise be clipped by the
         * edge of the preview for the current orientation
         */
        if (when (Math.abs((orientation + 360) % 360)) {
                90 -> y + offset >= previewView.height
                180 -> x - offset <= 0
                270 -> y - offset <= 0
                else -> x + offset >= previewView.width
            }
        ) {
            // Flips horizontally so the exposure track moves to the other side of the frame.
            canvas.scale(-1f, 1f, canvas.width / 2f, canvas.height / 2f)
        }
        // Erases the previous drawing from the reused bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The frame spans 35.75 to 98.25 dp, a 62.5 dp square centred at 67 dp, the same centre as
        // the track.
        val focusRectOffset = 35.75f.dp
        canvas.drawBitmap(
            focusRectSourceBitmap, null,
            RectF(focusRectOffset, focusRectOffset, 98.25f.dp, 98.25f.dp),
            paint
        )
        paint.strokeWidth = 2f
        // Gap in dp left in the track line above and below the 18.5 dp indicator.
        val evProgressOffset = 11.75f
        // Maps exposurePercent 100 to 9.25 (top of track) and 0 to 124.75 (bottom), both in dp. For
        // example, 50 gives 67, the centre.
        val evIndicatorOffsetY =
            (100 - exposurePercent) * 115.5f / 100 + 9.25f
        // Skips the upper segment when it would have no length; at exposurePercent 100 the offset
        // is 9.25, and 9.25 minus 11.75 ends above the track's top.
        if (9.25f < evIndicatorOffsetY - evProgressOffset) {
            canvas.drawLine(
                114.75f.dp, 9.25f.dp,
                114.75f.dp, (evIndicatorOffsetY - evProgressOffset).dp,
                paint
            )
        }
        // At exposurePercent 0 the offset is 124.75, so the lower segment is skipped the same way.
        if (evIndicatorOffsetY + evProgressOffset < 124.75f) {
            canvas.drawLine(
                114.75f.dp, (evIndicatorOffsetY + evProgressOffset).dp,
                114.75f.dp, 124.75f.dp,
                paint
            )
        }
        canvas.drawBitmap(
            evIndicatorBitmap, null,
            RectF(
                105.5f.dp, (evIndicatorOffsetY - 9.25f).dp,
                124f.dp, (evIndicatorOffsetY + 9.25f).dp
            ), paint
        )
        val focusRectCanvas = Canvas(focusRectBitmap)
        focusRectCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Centres the 134 dp square on (x, y) inside the full-screen bitmap.
        focusRectCanvas.drawBitmap(focusRectBitmapCache, x - focusRectBitmapCache.width / 2, y - focusRectBitmapCache.height / 2, paint)
        focusRect.setImageBitmap(focusRectBitmap)
        if (hasJob) {
            // Starts at 110% around the touch point and settles at 100%, with the overshoot giving
            // a brief bounce.
            ScaleAnimation(1.10f, 1.00f, 1.10f, 1.00f, x, y).apply {
                interpolator = OvershootInterpolator()
                duration = 500
                focusRect.startAnimation(this)
            }
        }
    }

    open fun cancelFocusJob() {
        focusJob?.cancel()
    }

    /**
     * Creates a default CameraConfig the first time a class name is seen, so fragments of the same
     * subclass in one activity share one config.
     */
    open val currentConfig: CameraConfig
        get() {
            val key = javaClass.simpleName
            if (!configViewModel.cameraConfigs.containsKey(key)) {
                configViewModel.cameraConfigs[key] = CameraConfig()
            }
            return checkNotNull(configViewModel.cameraConfigs[key]) { "No current config on $key" }
        }

    open fun onEvent(event: CameraEvent) = onRecordingEvent(event)
    open fun onCameraReset() {}
    val executor: Executor
        get() = executorLazy

    /**
     * Reads bit 4; with the default flags of 14 this is false, while flags of 16 or 30 would make
     * it true.
     */
    fun isVideo() = (flags shr 4 and 1) != 0

    /**
     * Uses the laid-out height when it is non-zero. Otherwise it estimates from the screen width:
     * ratio 0 gives width times 4/3 (1080 gives 1440), ratio 2 gives a square, and any other ratio
     * uses the stored custom height.
     */
    val previewHeight: Int
        get() {
            return previewView.height.takeIf { it != 0 } ?: when (currentConfig.ratio) {
                0 -> AppPreferences.screenWidth * 4f / 3
                2 -> AppPreferences.screenWidth.toFloat()
                else -> AppPreferences.customHeightPref.toFloat()
            }.toInt()
        }

    /**
     * Returns quietly when the fragment is detached. The Uri must use the file scheme, since
     * toFile rejects others. The MIME type comes from the extension and is null for unknown
     * extensions, and the completion callback is ignored.
     */
    fun scanMediaFile(uri: Uri) {
        val activity = activity ?: return
        uri.toFile().let { file ->
            MediaScannerConnection.scanFile(
                activity.applicationContext, arrayOf(file.absolutePath), arrayOf(
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                ), { _, _ -> }
            )
        }
    }

}

// The accessor names that some callers and overrides use for the properties above
fun AbsCameraFragment.getCurrentConfig() = currentConfig
fun AbsCameraFragment.getFocusView() = focusView
fun AbsCameraFragment.getPreviewView() = previewView
fun AbsCameraFragment.getCameraSettings() = currentConfig
fun AbsCameraFragment.getConfigViewModel() = configViewModel
