/*
 * Hosts the camera screen. It inflates the layout and checks it, pages between capture-mode
 * fragments in a ViewPager2 with swiping turned off, and wires the toolbar buttons, tabs and timer
 * options to listener objects that call back into this activity. The current pager page decides
 * the active AbsCameraFragment, and recording, readiness, back presses and timer changes are
 * forwarded to it. Device orientation goes from the sensor listener through orientationFlow to
 * rotate tagged views and notify each fragment. Tagged views are gathered once after inflation
 * into lists that the timer, zoom and rotation code reuse.
 */
package com.torteren.camera.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Property
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.camera.CameraConfig
import app.camera.animation.BitmapObserver
import app.camera.animation.CameraEventObserver
import app.camera.animation.CameraPagerAdapter
import app.camera.animation.DelayedPageSetTask
import app.camera.animation.DeviceOrientationListener
import app.camera.animation.FragmentLifecycleCallback
import app.camera.animation.ModeLongClickListener
import app.camera.animation.PageSelectListener
import app.camera.animation.PermissionResultCallback
import app.camera.animation.ResolutionObserver
import app.camera.animation.SnapshotLoadListener
import app.camera.animation.TabPageChangeListener
import app.camera.animation.TabSelectionListener
import app.camera.animation.ThumbnailLoader
import app.camera.animation.UriObserver
import app.blur.BlurTransformation
import app.camera.control.command.TimerChangedEvent
import app.camera.datastore.AppPreferences
import app.camera.databinding.CameraActivityBinding
import app.camera.event.CameraEvent
import app.camera.fragment.AbsCameraFragment
import app.camera.fragment.mode.FragmentType
import app.camera.orientation.DeviceOrientation
import app.viewmodel.CameraViewModel
import app.list.CameraPreview
import app.list.TextAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.torteren.camera.R
import com.torteren.camera.view.CircleProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.CameraClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class CameraActivity : AppCompatActivity() {

    /**
     * Asked for on every start through requestPermissions. Only the entries not yet granted reach
     * the system dialog.
     */
    val permissions: List<String> = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Order matters: a fragment's position here is its pager page index and its tab index, so
     * NORMAL sits on page 2 and startPage evaluates to 2.
     */
    val fragmentTypes: List<FragmentType> = listOf(
        FragmentType.TIMER_VIDEO,
        FragmentType.VIDEO,
        FragmentType.NORMAL,
        FragmentType.SQUARE
    )

    /**
     * Not referenced anywhere in this class; any reader of it goes through the activity reference
     * held by the listeners.
     */
    val pageLimit = 2

    // Other names that the listeners read these members under
    val pages get() = fragmentTypes
    val cameraTabList get() = fragmentTypes
    /**
     * Re-resolved on each read from the pager's current item, so it can be null while no fragment
     * has been attached for that page.
     */
    val cameraFragment get() = currentFragment
    val hiddenViews get() = timerHideViews
    val recordingTimerView get() = timerCountdownView
    val snapshotView get() = preview
    var zoomLevel by this::zoomIndex
    fun formatZoom(zoom: Int) = zoomText(zoom)
    /**
     * Delegates to the companion's applyRecordingState, which toggles the toolbar, tabs and
     * recording timer views.
     */
    fun updateRecordingState(isRecording: Boolean) = applyRecordingState(this, isRecording)
    fun animatePreviewTransition(bitmap: Bitmap, callback: () -> Unit) = showBitmapAndCallback(bitmap, callback)
    fun updatePreviewLayout(offset: Int, height: Int, callback: () -> Unit) =
        playPhaseTransitionAnimation(offset, height, callback)

    /** the photo page */
    val startPage = fragmentTypes.indexOf(FragmentType.NORMAL)
    /**
     * Only stored here; applyRecordingState takes its own flag and does not read this field.
     */
    var isRecording = false
    /** video quality codes the resolution button steps through, and the current one's index */
    val resolutionList = listOf(0, 1, 2, 3)
    /**
     * Starts at index 1, so the first resolution in use is resolutionList[1], which is 1.
     */
    var resolutionIndex = 1
    /** the device's orientation band, each time it changes */
    val orientationFlow = MutableSharedFlow<DeviceOrientation>()

    fun startRecording() {
        // Does nothing when no fragment is attached for the current page.
        currentFragment?.startRecording()
    }

    fun stopRecording() {
        currentFragment?.stopActiveRecording()
    }

    // What the listeners hold of this activity
    class ZoomHandler(val activity: CameraActivity)
    /**
     * Passed to DeviceOrientationListener in orientationHandler. Like ZoomHandler, it only carries
     * the activity reference.
     */
    class OrientationHandler(val activity: CameraActivity)
    class TransitionFeedbackSource(val activity: CameraActivity, val fragment: AbsCameraFragment)
    class ActivityEventListener(val fragment: AbsCameraFragment)

    // Inflates the layout; throws with the name of the first view that is missing
    val binding: CameraActivityBinding by lazy {
        /**
         * Inflated with no parent, so the root is detached until onCreate calls setContentView.
         * The cast below throws ClassCastException if the layout's root is not a ConstraintLayout.
         */
        val rootView = LayoutInflater.from(this).inflate(R.layout.activity_camera, null, false)
        /**
         * missingId is always set to the id about to be looked up. When a lookup returns null,
         * return@run leaves the block and the throw below names that id.
         */
        var missingId = R.id.black
        run {
            val black = rootView.findViewById<ImageView>(R.id.black) ?: return@run
            missingId = R.id.cameraBasicPanel
            val cameraBasicPanel = rootView.findViewById<ConstraintLayout>(R.id.cameraBasicPanel) ?: return@run
            missingId = R.id.cameraSwitch
            val cameraSwitch = rootView.findViewById<ImageView>(R.id.cameraSwitch) ?: return@run
            missingId = R.id.circleProgressBar
            val circleProgressBar = rootView.findViewById<CircleProgressBar>(R.id.circleProgressBar) ?: return@run
            missingId = R.id.func_flash
            val funcFlash = rootView.findViewById<ImageView>(R.id.func_flash) ?: return@run
            missingId = R.id.func_ratio
            val funcRatio = rootView.findViewById<ImageView>(R.id.func_ratio) ?: return@run
            missingId = R.id.func_settings
            val funcSettings = rootView.findViewById<ImageView>(R.id.func_settings) ?: return@run
            missingId = R.id.funcShortVideoCountDown
            val funcShortVideoCountDown = rootView.findViewById<TextView>(R.id.funcShortVideoCountDown) ?: return@run
            missingId = R.id.func_timer
            val funcTimer = rootView.findViewById<ImageView>(R.id.func_timer) ?: return@run
            missingId = R.id.funcTimer10s
            val funcTimer10s = rootView.findViewById<TextView>(R.id.funcTimer10s) ?: return@run
            missingId = R.id.funcTimer10sHorizontal
            val funcTimer10sHorizontal = rootView.findViewById<TextView>(R.id.funcTimer10sHorizontal) ?: return@run
            missingId = R.id.funcTimer3s
            val funcTimer3s = rootView.findViewById<TextView>(R.id.funcTimer3s) ?: return@run
            missingId = R.id.funcTimer3sHorizontal
            val funcTimer3sHorizontal = rootView.findViewById<TextView>(R.id.funcTimer3sHorizontal) ?: return@run
            missingId = R.id.funcTimer5s
            val funcTimer5s = rootView.findViewById<TextView>(R.id.funcTimer5s) ?: return@run
            missingId = R.id.funcTimer5sHorizontal
            val funcTimer5sHorizontal = rootView.findViewById<TextView>(R.id.funcTimer5sHorizontal) ?: return@run
            missingId = R.id.funcTimerOff
            val funcTimerOff = rootView.findViewById<TextView>(R.id.funcTimerOff) ?: return@run
            missingId = R.id.funcTimerOffHorizontal
            val funcTimerOffHorizontal = rootView.findViewById<TextView>(R.id.funcTimerOffHorizontal) ?: return@run
            missingId = R.id.func_video_config
            val funcVideoConfig = rootView.findViewById<LinearLayout>(R.id.func_video_config) ?: return@run
            missingId = R.id.func_video_resolution
            val funcVideoResolution = rootView.findViewById<ImageView>(R.id.func_video_resolution) ?: return@run
            missingId = R.id.funcZoom
            val funcZoom = rootView.findViewById<TextView>(R.id.funcZoom) ?: return@run
            missingId = R.id.imageView3
            val imageView3 = rootView.findViewById<ImageView>(R.id.imageView3) ?: return@run
            missingId = R.id.recordingTimer
            val recordingTimer = rootView.findViewById<TextView>(R.id.recordingTimer) ?: return@run
            missingId = R.id.recordingTimerHorizontal
            val recordingTimerHorizontal = rootView.findViewById<TextView>(R.id.recordingTimerHorizontal) ?: return@run
            missingId = R.id.shutter
            val shutter = rootView.findViewById<ImageView>(R.id.shutter) ?: return@run
            missingId = R.id.snapshot
            val snapshot = rootView.findViewById<ImageView>(R.id.snapshot) ?: return@run
            missingId = R.id.tabLayout
            val tabLayout = rootView.findViewById<ViewPager2>(R.id.tabLayout) ?: return@run
            missingId = R.id.thumbnailView
            val thumbnailView = rootView.findViewById<ImageView>(R.id.thumbnailView) ?: return@run
            missingId = R.id.timerCountdown
            val timerCountdown = rootView.findViewById<TextView>(R.id.timerCountdown) ?: return@run
            missingId = R.id.timerIconHorzontal
            val timerIconHorzontal = rootView.findViewById<ImageView>(R.id.timerIconHorzontal) ?: return@run
            missingId = R.id.timerLayout
            val timerLayout = rootView.findViewById<ConstraintLayout>(R.id.timerLayout) ?: return@run
            missingId = R.id.timerLayoutHorizontal
            val timerLayoutHorizontal = rootView.findViewById<LinearLayout>(R.id.timerLayoutHorizontal) ?: return@run
            missingId = R.id.topMainToolBar
            val topMainToolBar = rootView.findViewById<ConstraintLayout>(R.id.topMainToolBar) ?: return@run
            missingId = R.id.topToolBar
            val topToolBar = rootView.findViewById<FrameLayout>(R.id.topToolBar) ?: return@run
            missingId = R.id.viewPager
            val viewPager = rootView.findViewById<ViewPager2>(R.id.viewPager) ?: return@run
            // Reached only when all of the lookups above succeed, which makes this the lazy value.
            // Otherwise control falls through to the throw.
            return@lazy CameraActivityBinding(
                rootView as ConstraintLayout,
                black, cameraBasicPanel, cameraSwitch, circleProgressBar, funcFlash, funcRatio,
                funcSettings, funcShortVideoCountDown, funcTimer, funcTimer10s, funcTimer10sHorizontal,
                funcTimer3s, funcTimer3sHorizontal, funcTimer5s, funcTimer5sHorizontal, funcTimerOff,
                funcTimerOffHorizontal, funcVideoConfig, funcVideoResolution, funcZoom, imageView3,
                recordingTimer, recordingTimerHorizontal, shutter, snapshot, tabLayout,
                thumbnailView, timerCountdown, timerIconHorzontal, timerLayout,
                timerLayoutHorizontal, topMainToolBar, topToolBar, viewPager
            )
        }
        /**
         * Turns the id into its full resource name, for example the package:id/name form, so the
         * message points at the exact view.
         */
        val resourceName = rootView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Formatted in UTC so a Date built from an elapsed duration reads as minutes and seconds with
     * no zone offset. For example, 65 seconds becomes 65000 ms and is shown as "01:05". Values of
     * an hour or more wrap, because mm stops at 59.
     */
    val timeFormat: SimpleDateFormat by lazy { SimpleDateFormat("mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    /**
     * Non-null only while recording. applyRecordingState sets it to the vertical or horizontal
     * timer and clears it when recording stops.
     */
    var timerCountdownView: TextView? = null
    /**
     * Read by applyRecordingState to choose recordingTimerHorizontal over recordingTimer.
     */
    var isTimerSelected: Boolean = false

    var isFrontCamera: Boolean = false
    /**
     * Must be 0, 1 or 2, because onCreate passes it to zoomText, which throws for any other value.
     * onResume resets it to 0.
     */
    var zoomIndex: Int = CameraConfig.settings.zoomLevel
    var timerIndex: Int = 0
    val currentFragment: AbsCameraFragment?
        get() {
            val fragmentManager = supportFragmentManager
            // Looks up the fragment by the tag "f" plus the current page index, for example "f2"
            // for the photo page. The result is null when there is no such fragment or when it is
            // not an AbsCameraFragment.
            return fragmentManager.findFragmentByTag("f${binding.viewPager.currentItem}")
                    as? AbsCameraFragment
        }

    val orientationHandler: DeviceOrientationListener by lazy {
        // Created on first use in onStart, and the sensor is sampled at the normal delay rate.
        // Enabling and disabling happen in onStart and onStop.
        DeviceOrientationListener(OrientationHandler(this), this, SensorManager.SENSOR_DELAY_NORMAL)
    }
    /**
     * Created on first use and added to the root at most once, by showBitmapAndCallback.
     */
    val preview: CameraPreview by lazy { CameraPreview(this) }

    /**
     * These four lists are filled by collectTaggedViews and never cleared. A view carrying several
     * tags appears in several lists.
     */
    val timerViews: ArrayList<View> = ArrayList<View>()
    val timerHideViews: ArrayList<View> = ArrayList<View>()
    val zoomViews: ArrayList<View> = ArrayList<View>()
    val rotateViews: ArrayList<View> = ArrayList<View>()
    /**
     * Built lazily so that ZoomHandler captures the activity only when onCreate first touches the
     * adapter.
     */
    val pagerAdapter: CameraPagerAdapter by lazy { CameraPagerAdapter(ZoomHandler(this), this) }
    /**
     * A buffered channel holding up to 10 events. A sender suspends once 10 events are waiting.
     */
    val cameraEvents: Channel<CameraEvent> = Channel<CameraEvent>(10).also { channel ->
        lifecycleScope.launch {
            for (event in channel) {
            }
        }
    }
    /**
     * Lazy, so registerForActivityResult runs on the first access, in onStart. Later starts reuse
     * the same launcher. The grant or denial arrives in PermissionResultCallback.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>> by lazy {
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            PermissionResultCallback(this)
        )
    }
    /**
     * Scoped to this activity through viewModels, so the same CameraViewModel survives
     * configuration changes.
     */
    val cameraViewModel: CameraViewModel by viewModels()

    /**
     * Must be 30, 15 or 6. onCreate throws IllegalStateException for any other stored value while
     * choosing the label.
     */
    var shortVideoLength: Int = AppPreferences.shortVideoLength
    val timerOptions: List<Int> = listOf(0, 1, 2, 3)

    fun availableTimerOptions(): MutableList<Int> {
        // A fresh copy on each call, so removing an entry never alters timerOptions. Gives [1, 2, 3] when
        // the camera check fails, otherwise [0, 1, 2, 3].
        val options: MutableList<Int> = timerOptions.toMutableList()

        // 0 for the front camera, 1 otherwise
        if (!CameraConfig.hasCamera(
                if (CameraConfig.cameraSelector != CameraSelector.DEFAULT_BACK_CAMERA &&
                    CameraConfig.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA
                ) 0 else 1
            )
        ) {
            // Removes the element 0, not the item at index 0, because the list holds Int values
            // and remove(element) is chosen for a List<Int>.
            options.remove(0)
        }
        return options
    }

    fun applyBlur(
        bitmap: Bitmap,
        listener: RequestListener<Bitmap>
    ) {
        var snapshotBitmap = bitmap
        // Integer division shrinks each side tenfold. For example, 1080x1920 becomes 108x192, so
        // the blur works on about a hundredth of the pixels. An input under 10 px on a side gives
        // 0, and createScaledBitmap throws for a zero size.
        val scaledWidth = snapshotBitmap.width / 10
        val scaledHeight = snapshotBitmap.height / 10
        snapshotBitmap = Bitmap.createScaledBitmap(snapshotBitmap, scaledWidth, scaledHeight, true)

        // The blurred result is delivered only to the listener. The future returned by submit() is
        // not kept.
        Glide.with(this)
            .asBitmap()
            .load(snapshotBitmap)
            .transform(BlurTransformation(applicationContext))
            .listener(listener)
            .submit()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading binding here runs the lazy inflation, and it throws if a required view is
        // missing.
        setContentView(binding.root)
        // Counts every onCreate, including recreation after a configuration change.
        AppPreferences.launchCount = AppPreferences.launchCount + 1
        WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.navigationBars())
        cameraViewModel.getCameraEvents().observe(this, UriObserver(this))
        cameraViewModel.recordingFrames.observe(this, BitmapObserver(this))
        cameraViewModel.resolutionEvents().observe(this, CameraEventObserver(this))
        cameraViewModel.ratios().observe(this, ResolutionObserver(this))
        // The callback is registered before the adapter is attached, so it also sees the first
        // fragment transactions.
        pagerAdapter.registerFragmentTransactionCallback(FragmentLifecycleCallback(ZoomHandler(this)))
        binding.viewPager.adapter = pagerAdapter
        // Swiping is off, so pages change only through code, such as the tab listeners and
        // DelayedPageSetTask.
        binding.viewPager.isUserInputEnabled = false
        val pageSelectListener = PageSelectListener(this)
        binding.viewPager.registerOnPageChangeCallback(pageSelectListener)
        // Runs in lifecycleScope, so the delayed page change is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch { DelayedPageSetTask(binding.viewPager, this@CameraActivity).run() }
        // Each CameraClickListener gets a distinct integer code along with the activity. The
        // listener alone decides what each code does.
        binding.cameraSwitch.setOnClickListener(CameraClickListener(16, this))
        binding.thumbnailView.setOnClickListener(CameraClickListener(17, this))
        // Must run after setContentView so the whole inflated tree is walked. Calling it again
        // would add duplicate entries.
        collectTaggedViews(binding.root)
        lifecycleScope.launch {
            // On each orientation band, every tagged view animates to the band's rotation, and
            // every attached AbsCameraFragment, not only the current one, is told the new degrees.
            orientationFlow.collect { band ->
                rotateViews.forEach { it.animate().rotation(band.degrees.toFloat()) }
                supportFragmentManager.fragments.filterIsInstance<AbsCameraFragment>().forEach {
                    it.setOrientation(band.degrees)
                    it.onRotate(band.degrees)
                }
            }
        }
        (binding.tabLayout.children.first { it is RecyclerView } as RecyclerView)
            .also { recyclerView ->
                val tabPadding = (120 * resources.displayMetrics.density).toInt()
                // The value is 120 dp per side converted to pixels, for example 360 px at density
                // 3.0. With clipToPadding off, the tab items still draw inside the padding. first
                // throws if the ViewPager2 has no RecyclerView child.
                recyclerView.setPadding(tabPadding, 0, tabPadding, 0)
                recyclerView.clipToPadding = false
            }
        // Registered before the adapter is set, so page-change callbacks are in place when the tab
        // list first fills.
        binding.tabLayout.registerOnPageChangeCallback(TabPageChangeListener(this))

        binding.tabLayout.adapter = TextAdapter(
            TabSelectionListener(this)).apply {
            // The tab labels follow the fragmentTypes order, so tab index i matches pager page i.
            submitList(fragmentTypes.map { it.label })
        }
        binding.shutter.setOnClickListener(CameraClickListener(0, this))
        binding.shutter.setOnLongClickListener(ModeLongClickListener(this))
        binding.funcSettings.setOnClickListener(CameraClickListener(1, this))
        binding.funcFlash.setOnClickListener(CameraClickListener(2, this))
        // Both icons are level-list drawables, and the stored flash and timer levels pick the
        // initial image.
        binding.funcFlash.setImageLevel(CameraConfig.settings.flashLevel)
        binding.funcRatio.setOnClickListener(CameraClickListener(3, this))
        binding.funcTimer.setImageLevel(CameraConfig.settings.timerLevel)
        binding.funcTimer.setOnClickListener(CameraClickListener(4, this))
        binding.funcTimerOff.setOnClickListener(CameraClickListener(5, this))
        binding.funcTimerOffHorizontal.setOnClickListener(CameraClickListener(6, this))
        binding.funcTimer3s.setOnClickListener(CameraClickListener(7, this))
        binding.funcTimer3sHorizontal.setOnClickListener(CameraClickListener(8, this))
        binding.funcTimer5s.setOnClickListener(CameraClickListener(9, this))
        binding.funcTimer5sHorizontal.setOnClickListener(CameraClickListener(10, this))
        binding.funcTimer10s.setOnClickListener(CameraClickListener(11, this))
        binding.funcTimer10sHorizontal.setOnClickListener(CameraClickListener(12, this))
        // The label is built from the saved zoom level. A value outside 0 to 2 throws here and
        // stops onCreate.
        binding.funcZoom.text = zoomText(zoomIndex)
        binding.funcZoom.setOnClickListener(CameraClickListener(13, this))
        binding.funcShortVideoCountDown.text = when (shortVideoLength) {
            30 -> getString(R.string.timer_30s)
            15 -> getString(R.string.timer_15s)
            6 -> getString(R.string.timer_6s)
            else -> throw IllegalStateException("shortVideoLength not in case, shortVideoLength = $shortVideoLength")
        }
        binding.funcShortVideoCountDown.setOnClickListener(CameraClickListener(14, this))
        binding.funcVideoResolution.setOnClickListener(CameraClickListener(15, this))
    }

    fun collectTaggedViews(root: ViewGroup) {
        // When childCount is 0 the range is empty and nothing runs.
        for (i in 0..root.childCount - 1) {
            val child = root.getChildAt(i)
            // Only presence matters for the rotate, hide and zoom tags. The timer tag's value is
            // also compared later in updateTimerSelection.
            if (child.getTag(R.id.view_rotate) != null) {
                rotateViews.add(child)
            }
            if (child.getTag(R.id.view_timer_hide) != null) {
                timerHideViews.add(child)
            }
            if (child.getTag(R.id.view_func_zoom) != null) {
                zoomViews.add(child)
            }
            if (child.getTag(R.id.view_func_timer) != null) {
                timerViews.add(child)
            }

            if (child is ViewGroup) {
                // Depth first: a tagged ViewGroup is recorded and then its children are searched
                // too.
                collectTaggedViews(child)
            }
        }
    }

    fun playPhaseTransitionAnimation(
        offsetY: Int,
        targetHeight: Int,
        onAnimationEnd: () -> Unit
    ) {
        // Posted to the main dispatcher, so animators are created and started on the UI thread
        // even when the call comes from elsewhere.
        lifecycleScope.launch(Dispatchers.Main) {
            val transYAnimator = ObjectAnimator.ofFloat(
                binding.snapshot,
                "translationY",
                offsetY.toFloat()
            )

            // A snapshot that has not been laid out yet has height 0. The callback then runs at
            // once, and neither its height nor its translation is animated.
            if (binding.snapshot.height == 0) {
                onAnimationEnd()
            } else {
                val heightAnim = ObjectAnimator.ofInt(
                    binding.snapshot,
                    object : Property<ImageView, Int>(Int::class.java, "height") {
                        override fun get(view: ImageView): Int = view.height

                        // Height is animated through layoutParams rather than a view property, so
                        // each frame needs requestLayout to take effect.
                        override fun set(view: ImageView, value: Int) {
                            view.layoutParams.height = value
                            view.requestLayout()
                        }
                    },
                    binding.snapshot.height, targetHeight
                )
                // Height and translation run together for 100 ms, from the current height to
                // targetHeight and to a translationY of offsetY pixels.
                val animatorSet = AnimatorSet()
                animatorSet.duration = 100L
                animatorSet.playTogether(heightAnim, transYAnimator)
                // The callback runs whether the set finishes or is cancelled, so the caller
                // continues in either case.
                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animator: Animator) {
                        onAnimationEnd.invoke()
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        onAnimationEnd.invoke()
                    }

                    override fun onAnimationRepeat(animator: Animator) {}

                    override fun onAnimationStart(animator: Animator?) {}
                })
                animatorSet.start()
            }
        }
    }

    fun requestPermissions(perms: List<String>) {
        // The system dialog shows only the permissions not yet granted. For example, with CAMERA
        // already granted, only WRITE_EXTERNAL_STORAGE is requested.
        val ungranted: List<String> = perms.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED
        }.toList()
        if (ungranted.isNotEmpty()) {
            permissionLauncher.launch(ungranted.toTypedArray())
        } else {
            // With everything granted, any open dialog tagged "PermissionRequestDialog" is
            // removed. commitAllowingStateLoss lets this happen even after state has been saved.
            val dialogFragment = supportFragmentManager.findFragmentByTag("PermissionRequestDialog")
            if (dialogFragment != null) {
                supportFragmentManager.beginTransaction()
                    .remove(dialogFragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    fun fadeBlackOverlay() {
        // Alpha rises from 0 to 1 and falls back to 0 over 200 ms, reaching its peak near the
        // middle, at 100 ms.
        val showValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f)
        showValueAnimator.duration = 200L
        showValueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            val alpha = valueAnimator.animatedValue as Float
            // The overlay is GONE at the end points, where alpha is exactly 0, so between flashes
            // it neither draws nor takes layout space.
            binding.black.visibility = if (alpha == 0.0f) View.GONE else View.VISIBLE
            binding.black.alpha = alpha
        })
        showValueAnimator.start()
    }

    fun showBitmapAndCallback(
        bitmap: Bitmap,
        callback: () -> Unit
    ) {
        // The parent check keeps the preview from being added a second time, which would throw
        // because a view can only have one parent.
        if (preview.parent == null) {
            binding.root.addView(
                preview,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }

        // The callback is handed to SnapshotLoadListener, so its timing depends on when Glide
        // finishes the blur.
        applyBlur(
            bitmap, SnapshotLoadListener(
                this, callback
            )
        )
    }

    fun onCameraReady() {
        // Acts only when a current fragment exists and reports itself ready. The fragment's own
        // onCameraReady then runs after its bitmap has been shown blurred.
        currentFragment?.let { fragment ->
            if (fragment.isReady()) {
                // A null bitmap is ignored, and in that case the fragment's onCameraReady is not
                // called from here.
                fragment.setBitmapCallback { _, bitmap: Bitmap? ->
                    bitmap?.let { showBitmapAndCallback(it) { fragment.onCameraReady() } }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val storagePermissions = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // none is true only when every listed permission is granted. With the single storage
        // permission, the thumbnail loads only once that permission is granted.
        if (storagePermissions.none {
                ContextCompat.checkSelfPermission(this, it) !=
                        PackageManager.PERMISSION_GRANTED
            }) {
            // The thumbnail is loaded on the IO dispatcher, off the main thread.
            lifecycleScope.launch(Dispatchers.IO) { ThumbnailLoader(this@CameraActivity).load() }
        }
        // Every resume returns zoom to level 0, shown as "1x", whatever was chosen before.
        zoomIndex = 0
        binding.funcZoom.text = zoomText(zoomIndex)
        currentFragment?.onCameraReady()
    }

    override fun onStart() {
        super.onStart()

        // On hardware that cannot report orientation, the listener is explicitly disabled, so
        // orientationFlow receives no bands.
        if (orientationHandler.canDetectOrientation()) {
            orientationHandler.enable()
        } else {
            orientationHandler.disable()
        }

        // registers the launcher before any request is made
        permissionLauncher
        // Runs on every start, so permissions revoked in the background are requested again.
        requestPermissions(permissions)
    }

    override fun onStop() {
        // Disabled before super.onStop so no sensor callbacks arrive while the activity is
        // stopping.
        orientationHandler.disable()
        super.onStop()
    }

    override fun onBackPressed() {
        // The current fragment gets the first chance. A missing fragment counts as not handled.
        if ((currentFragment?.onBackPressedHandled() ?: false).not()) {
            // The activity closes only when neither timer picker is showing. Otherwise the back
            // press just closes the pickers and brings back the timer icon.
            if (binding.timerLayout.isGone && binding.timerLayoutHorizontal.isGone) {
                super.onBackPressed()
            } else {
                binding.timerLayout.isGone = true
                binding.timerLayoutHorizontal.isGone = true
                binding.funcTimer.isGone = false
            }
        }
    }

    /**
     * Maps zoom index to its label, for example 2 to "3x". Any index beyond 2 throws, so callers
     * must stay in 0..2.
     */
    fun zoomText(zoom: Int): String = when (zoom) {
        0 -> "1x"
        1 -> "2x"
        2 -> "3x"
        else -> throw IllegalArgumentException("error zoom value")
    }

    companion object {

        fun updateTimerSelection(
            activity: CameraActivity,
            timerLevel: Int,
            hideLayouts: Boolean = true
        ) {
            // Returns early, leaving all views unchanged, when no fragment is attached.
            val fragment = activity.currentFragment ?: return

            activity.timerViews.forEach {
                // Compares the view's tag to the boxed timerLevel, so only tags stored as the same
                // Int match. For example, level 2 selects the views tagged 2 in both the vertical
                // and the horizontal picker.
                it.isSelected = it.getTag(R.id.view_func_timer) == timerLevel
            }
            activity.binding.funcTimer.setImageLevel(timerLevel)
            activity.binding.funcTimer.requestLayout()
            // The icon and selection are updated before the fragment gets TimerChangedEvent, and
            // the timer icon is shown again in both cases.
            fragment.onEvent(TimerChangedEvent(timerLevel))
            activity.binding.funcTimer.isGone = false

            // Passing false leaves the pickers open, so the selection can change while the picker
            // is still visible.
            if (hideLayouts) {
                activity.binding.timerLayout.isGone = true
                activity.binding.timerLayoutHorizontal.isGone = true
            }
        }

        fun applyRecordingState(activity: CameraActivity, isRecording: Boolean) {
            // Restores the toolbar, tabs, thumbnail and camera switch. viewPager swiping is not
            // turned back on here, so it stays off as set in onCreate.
            if (!isRecording) {
                activity.binding.topToolBar.isInvisible = false
                activity.binding.tabLayout.isUserInputEnabled = true
                activity.binding.tabLayout.isVisible = true
                activity.binding.thumbnailView.isVisible = true
                activity.binding.cameraSwitch.isVisible = true
                activity.binding.recordingTimer.isGone = true
                activity.binding.recordingTimerHorizontal.isGone = true
                activity.timerCountdownView = null
            } else {
                activity.binding.topToolBar.isInvisible = true
                activity.binding.tabLayout.isUserInputEnabled = false
                activity.binding.viewPager.isUserInputEnabled = false
                activity.binding.tabLayout.isGone = true
                activity.binding.thumbnailView.isGone = true
                activity.binding.cameraSwitch.isGone = true
                // The timer view is chosen once, when recording starts. The horizontal one is used
                // when a timer is selected.
                activity.timerCountdownView =
                    if (activity.isTimerSelected) activity.binding.recordingTimerHorizontal
                    else activity.binding.recordingTimer
                // Resets the shown time to "00:00" using the UTC formatter with zero milliseconds.
                activity.timerCountdownView?.text =
                    activity.timeFormat.format(Date(TimeUnit.SECONDS.toMillis(0)))
                activity.timerCountdownView?.isVisible = true
            }
        }
    }

}
