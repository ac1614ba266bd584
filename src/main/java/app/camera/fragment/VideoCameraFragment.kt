/*
 * Runs a CameraX video screen in which the preview is the only use case bound by default. The
 * VideoCapture is rebuilt on every applyCameraSelector, bound only when toggleRecording starts a
 * recording, and unbound again when the recording finalizes. Camera events arrive through onEvent,
 * and most of them lead back to applyCameraSelector through bindWithSelector. The fields preview,
 * videoCapture, recordingState and recordingSeconds are shared between these paths, and recording
 * assumes applyCameraSelector has already built videoCapture.
 */
package app.camera.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.camera.CameraConfig
import app.camera.datastore.AppPreferences
import app.camera.databinding.FragmentVideoBinding
import app.camera.event.CameraEvent
import app.camera.event.CameraUiEvent
import app.camera.state.RecordingState
import com.torteren.camera.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoCameraFragment : ZoomableCameraFragment() {
    /**
     * Checked before each recording starts. If any entry is not granted, the whole list is sent as
     * a ResultListEvent and no recording starts.
     */
    private val requiredPermissions: List<String> = listOf(
        Manifest.permission.RECORD_AUDIO,
    )

    /**
     * Inflated on first access with no parent. It throws a NullPointerException naming whichever
     * of focusRect or viewFinder is missing, checking focusRect first.
     */
    private val binding by lazy {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.fragment_video, null, false)
        val focusRect = view.findViewById<ImageView>(R.id.focusRect)
        val viewFinder = view.findViewById<androidx.camera.view.PreviewView>(R.id.viewFinder)
        if (focusRect != null && viewFinder != null) {
            FragmentVideoBinding(view as ConstraintLayout, focusRect, viewFinder)
        } else {
            val missingId = view.resources.getResourceName(
                if (focusRect == null) R.id.focusRect else R.id.viewFinder
            )
            throw NullPointerException("Missing required view with ID: $missingId")
        }
    }

    /**
     * Changed only by toggleRecording; an exception during the switch forces it back to IDLE.
     */
    private var recordingState: RecordingState = RecordingState.IDLE
    /**
     * Counts ticker seconds for the current recording and is reset to 0 when recording stops.
     */
    private var recordingSeconds = 0L
    private var recordingJob: Job? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var preview: Preview? = null
    private var cameraInfo: CameraInfo? = null

    /**
     * Set only by VideoQualityEvent. Once non-null, it overrides the stored quality in
     * applyCameraSelector.
     */
    private var targetQuality: Int? = null

    override val focusView get() = binding.focusRect
    override val previewView get() = binding.viewFinder

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return binding.root
    }

    /**
     * Almost every event is ignored until isCameraBound is true, so events that arrive before the
     * first bind are dropped. AspectRatioEvent still stores previewMode before the check, and
     * HidePreviewEvent is never gated.
     */
    override fun onEvent(event: CameraEvent) {
        if (event is CameraEvent.FlashModeEvent) {
            if (isCameraBound) {
                currentConfig.flashMode = event.value
                // The torch is on only for FLASH_MODE_ON; every other flash mode turns it off.
                cameraControl?.enableTorch(currentConfig.flashMode == ImageCapture.FLASH_MODE_ON)
            }
        } else if (event is CameraEvent.AspectRatioEvent) {
            currentConfig.previewMode = event.value
            if (isCameraBound) {
                onCameraReady()
            }
        } else if (event is CameraEvent.TimerChangedEvent) {
            if (isCameraBound) {
                currentConfig.timer = event.value
            }
        } else if (event is CameraEvent.HidePreviewEvent) {
            binding.viewFinder.visibility = View.INVISIBLE
        } else if (event is CameraEvent.ZoomEvent) {
            if (isCameraBound) {
                cameraControl?.setLinearZoom(event.value)
            }
        } else if (event is CameraEvent.LensFacingEvent) {
            if (isCameraBound) {
                bindWithSelector(CameraConfig.selector)
            }
        } else if (event is CameraEvent.VideoQualityEvent) {
            // Storing targetQuality before rebinding lets applyCameraSelector pick it up in place
            // of the stored per-lens quality.
            if (isCameraBound) {
                targetQuality = event.value
                bindWithSelector(CameraConfig.selector)
            }
        }
    }

    override fun onCameraReset() {
        bindWithSelector(CameraConfig.selector)
    }

    /**
     * Waits on the provider future, then unbinds every use case, so isCameraBound reads false
     * until the next bind. It also clears the focus image and turns the torch off.
     */
    override fun cancelFocusJob() {
        super.cancelFocusJob()
        val cameraProvider = ProcessCameraProvider.getInstance(requireContext()).get()
        cameraProvider.unbindAll()
        binding.focusRect.setImageBitmap(null)
        cameraControl?.enableTorch(false)
    }

    override fun toggleRecording() {
        val notGranted = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(requireContext(),it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGranted.isNotEmpty()) {
            configViewModel.events.value = CameraUiEvent.ResultListEvent(requiredPermissions)
        } else {
            try {
                // The when yields the next state, and that state is assigned only if no exception
                // is thrown.
                recordingState = when (recordingState) {
                    RecordingState.IDLE -> {
                        val cameraProvider =
                            ProcessCameraProvider.getInstance(requireContext()).get()
                        // Adds videoCapture next to the already bound preview, just for this
                        // recording.
                        cameraProvider.bindToLifecycle(this, CameraConfig.selector, videoCapture)
                        val outputFile = java.io.File(configViewModel.newVideoPath())
                        val options = FileOutputOptions.Builder(outputFile).build()

                        // Posts the elapsed seconds starting at 0, then 1, 2, and so on, once a
                        // second until cancelled. postValue is needed because this runs off the
                        // main thread.
                        recordingJob = lifecycleScope.launch(Dispatchers.IO) {
                            while (true) {
                                configViewModel.events.postValue(CameraUiEvent.RecordingTimeEvent(
                                    recordingSeconds
                                ))
                                recordingSeconds += 1
                                delay(1_000)
                            }
                        }
                        // Maps the fragment orientation to a rotation: -90 gives ROTATION_270, 90
                        // gives ROTATION_90, 180 gives ROTATION_180, and any other value gives
                        // ROTATION_0.
                        videoCapture?.run {
                            targetRotation = (
                                if (orientation == -90)
                                    Surface.ROTATION_270
                                else if (orientation == 90)
                                    Surface.ROTATION_90
                                else if (orientation == 180)
                                    Surface.ROTATION_180
                                else Surface.ROTATION_0
                            )
                            // Events are delivered on the main executor, and only Finalize is
                            // handled. On success the output uri is scanned and published. In both
                            // outcomes videoCapture is unbound, which leaves only the preview
                            // bound.
                            recording = output.prepareRecording(requireContext(), options).withAudioEnabled().start(
                                ContextCompat.getMainExecutor(requireContext())
                            ) { event ->
                                if (event is VideoRecordEvent.Finalize) {
                                    if (!event.hasError()) {
                                        event.outputResults.outputUri.let {
                                            scanMediaFile(it)
                                            configViewModel.savedUris.value = it
                                            cameraProvider.unbind(videoCapture)
                                        }
                                    } else {
                                        event.cause?.printStackTrace()
                                        cameraProvider.unbind(videoCapture)
                                    }
                                }
                            }
                        }
                        RecordingState.RECORDING
                    }

                    // Stopping is asynchronous. The Finalize event above arrives later and does
                    // the unbinding.
                    RecordingState.RECORDING -> {
                        recordingJob?.cancel()
                        recordingSeconds = 0
                        recording?.stop()
                        RecordingState.IDLE
                    }
                }
            } catch (e: Exception) {
                recordingState = RecordingState.IDLE
            }
            // Sent after every permitted toggle, including one that failed and fell back to IDLE.
            configViewModel.events.value = CameraUiEvent.ShutterStateEvent(recordingState)
        }
    }

    /**
     * Returns true only when a recording was active and a stop was requested.
     */
    override fun stopActiveRecording(): Boolean {
        return if (recordingState == RecordingState.RECORDING) {
            toggleRecording()
            true
        } else {
            false
        }
    }

    override fun onReady() {

    }

    override val fragmentName: String
        get() = "VideoCameraFragment"
    override val flags: Int
        get() = 182

    /**
     * Stops an active recording before cancelFocusJob unbinds everything.
     */
    override fun onStop() {
        super.onStop()
        if(recordingState == RecordingState.RECORDING)toggleRecording()
        cancelFocusJob()
    }

    @SuppressLint("ClickableViewAccessibility", "UnsafeExperimentalUsageError")
    override fun applyCameraSelector(
        cameraSelector: CameraSelector,
        mode: Int,
        ratio: Int,
    ) {
        super.applyCameraSelector(cameraSelector, mode, ratio)
        // Uses the lens's stored quality only when that lens's flipped preference is set, and 1
        // otherwise.
        var quality = if (CameraConfig.selector == CameraSelector.DEFAULT_FRONT_CAMERA)
            CameraConfig.videoQualities.front.takeIf { AppPreferences.frontFlipped }
                ?: 1 else
            CameraConfig.videoQualities.back.takeIf { AppPreferences.backFlipped }
                ?: 1
        // A quality set by VideoQualityEvent replaces the value chosen above on every later call.
        targetQuality?.run{quality = this}
        binding.viewFinder.apply {
            visibility = View.VISIBLE
            // Every touch goes to gestureDetector and is reported as consumed.
            setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                return@setOnTouchListener true
            }

            // Removing the earlier observers keeps repeated calls from stacking them. Each
            // STREAMING state reports the quality captured by this particular call.
            previewStreamState.removeObservers(viewLifecycleOwner)
            previewStreamState.observe(viewLifecycleOwner) {
                when (it) {
                    PreviewView.StreamState.STREAMING ->
                        configViewModel.resolutionEvents.value =
                            CameraUiEvent.ResolutionChangeEvent(2, quality)
                    else -> {}
                }

            }
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        // Mode 1 selects 16:9; every other mode selects 4:3.
        val newPreview = Preview.Builder()
            .setTargetAspectRatio(
                if (mode == 1) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3
            )
            .setBackgroundExecutor(executor)
            .build()
        newPreview.setSurfaceProvider(binding.viewFinder.surfaceProvider)
        preview = newPreview
        // The provider future is read on the main thread, so the main thread waits until the
        // provider is ready.
        lifecycleScope.launch(Dispatchers.Main) {
            val cameraProvider =
                ProcessCameraProvider.getInstance(requireContext()).get()
            withContext(Dispatchers.Main) {
                // Rebuilt on every call, with its size derived from quality. It is not bound
                // until recording starts.
                videoCapture = VideoCapture.Builder(Recorder.Builder()
                    .setQualitySelector(CameraConfig.sizeFor(quality).let { QualitySelector.from(it, FallbackStrategy.lowerQualityOrHigherThan(it)) })
                    .setExecutor(executor)
                    .build()).build()
                try {
                    // Clears every earlier use case, including any VideoCapture bound for
                    // recording, so that only the preview is bound afterwards.
                    cameraProvider.unbindAll()
                    applyPreviewRatio(
                        binding.root,
                        binding.viewFinder.id,
                        currentConfig.previewMode
                    )
                    val camera = cameraProvider.bindToLifecycle(
                        this@VideoCameraFragment,
                        cameraSelector,
                        preview
                    )
                    cameraControl = camera.cameraControl
                    cameraInfo = camera.cameraInfo

                    // Derived from the exposure range. For example, a range of -12..12 gives
                    // exposureOffset = -12 and exposureScale = 24 / 100 = 0.24.
                    camera.cameraInfo.exposureState.exposureCompensationRange.run {
                        exposureOffset = lower.toInt()
                        exposureScale = (upper.toInt() - lower.toInt()) / 100f
                    }

                    // Puts the torch back in line with the stored flash mode after each rebind.
                    cameraControl?.enableTorch(currentConfig.flashMode == ImageCapture.FLASH_MODE_ON)
                } catch (e: Exception) {
                    // On failure, cameraControl and cameraInfo keep the values from the last
                    // successful bind.
                    e.printStackTrace()
                }
            }
        }
    }

    fun bindWithSelector(cameraSelector: CameraSelector) {
        // Preview mode 2 is coerced to 1 before rebinding. The same value is passed as both mode
        // and ratio.
        if (currentConfig.previewMode == 2)currentConfig.previewMode = 1
        // For example, previewMode 2 is written back to currentConfig as 1, and the call becomes
        // applyCameraSelector(selector, 1, 1), which gives a 16:9 preview.
        applyCameraSelector(cameraSelector, currentConfig.previewMode, currentConfig.previewMode)
    }

    /**
     * False before the first applyCameraSelector builds a preview, and false again after
     * cancelFocusJob unbinds everything. Each read waits on the provider future.
     */
    override val isCameraBound: Boolean
        get() = preview?.run {
            ProcessCameraProvider.getInstance(requireContext()).get().isBound(this)
        } == true

}
