/*
 * Runs a still-photo camera screen with CameraX: it inflates a layout holding a viewfinder and a
 * focus indicator, binds a preview and an image-capture use case to the fragment's lifecycle, and
 * saves photos to a file. Camera events update a per-class config and change the live use cases in
 * place, or rebind them through onReady for aspect changes. Each bind goes through
 * applyCameraSelector, which rebuilds both use cases and sets zoom and exposure values. A shutter
 * press either captures at once or runs a one-second countdown coroutine in shutterJob, which back
 * presses and onPause cancel.
 */
package app.camera.fragment

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.Rational
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.camera.CameraConfig as CameraSettings
import app.camera.config.CameraConfig
import app.camera.databinding.FragmentNormalCameraBinding
import app.camera.event.CameraEvent
import app.camera.event.CameraUiEvent.CountdownEvent
import app.camera.event.CameraUiEvent.ResolutionChangeEvent
import com.torteren.camera.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single-shot camera fragment; preview, imageCapture, cameraInfo and cameraControl stay null until
 * applyCameraSelector has run, and each rebind replaces them.
 */
@SuppressLint("RestrictedApi")
open class NormalCameraFragment : ZoomableCameraFragment() {
    var preview: Preview? = null
    var cameraInfo: CameraInfo? = null
    /**
     * Set inside the bind coroutine, so a single-shot press before that coroutine runs takes no
     * picture.
     */
    var imageCapture: ImageCapture? = null


    /**
     * Running countdown coroutine, or null when none is active; cancelCountdown relies on this.
     */
    var shutterJob: Job? = null

    /**
     * Inflated once, with no parent, on first access and checks the views in order, so the error
     * names the first missing one: a missing focusRect is reported even if viewFinder is also
     * absent.
     */
    val binding: FragmentNormalCameraBinding by lazy {
        val root = LayoutInflater.from(requireContext())
            .inflate(R.layout.fragment_normal_camera, null, false)
        // Id of the first view that could not be found
        var missingId = R.id.focusRect
        val focusRect = root.findViewById<ImageView>(R.id.focusRect)
        if (focusRect != null) {
            missingId = R.id.viewFinder
            val viewFinder = root.findViewById<PreviewView>(R.id.viewFinder)
            if (viewFinder != null) {
                return@lazy FragmentNormalCameraBinding(root as ConstraintLayout, focusRect, viewFinder)
            }
        }
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

    override fun getName(): String = "NormalCameraFragment"


    override fun handleBackPressed(): Boolean {
        return cancelCountdown()
    }


    /**
     * Configs are keyed by the runtime class's simple name, so each subclass gets its own entry; a
     * new entry starts with aspectMode 0.
     */
    override val currentConfig: CameraConfig get() {
        val tag = this::class.java.simpleName
        if (!configViewModel.configs.containsKey(tag)) {
            configViewModel.configs[tag] = CameraConfig().apply { aspectMode = 0 }
        }
        return configViewModel.configs[tag] ?: throw IllegalStateException("No current config on $tag")
    }

    override val focusView: ImageView get() = binding.focusRect

    override val previewView: View get() {
        return binding.viewFinder
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return binding.root
    }

    /**
     * A FlashModeChanged event always stores the mode in the config; it is checked and pushed to
     * imageCapture only when a capture exists, and an unknown mode then throws after the config
     * has already changed.
     */
    override fun onEvent(event: CameraEvent) {
        if (event is CameraEvent.FlashModeChanged) {
            val config = getCurrentConfig()
            val flashMode = event.flashMode
            config.flashMode = flashMode
            imageCapture?.let { c ->
                when (flashMode) {
                    ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF -> {
                        c.flashMode = flashMode
                    }

                    else -> throw IllegalArgumentException("Invalid flash mode: $flashMode")
                }
            }
        }


        // Handle aspect ratio change
        else if (event is CameraEvent.AspectModeChanged) {
            // The new aspect rebinds at once only if the preview is live; otherwise it is read on
            // the next bind.
            getCurrentConfig().aspectMode = event.value
            if (isPreviewBound()) {
                onReady()
            }
        }
        // Handle capture mode change
        else if (event is CameraEvent.TimerChanged) {
            getCurrentConfig().captureMode = event.value
        }
        // Hide the viewfinder
        else if (event is CameraEvent.HidePreview) {
            binding.viewFinder.visibility = View.INVISIBLE
        }
        // Handle zoom change
        else if (event is CameraEvent.ZoomChanged) {
            // Ignored while no camera is bound, since cameraControl is still null.
            cameraControl?.setLinearZoom(event.value)

        }

    }

    override fun onCameraReset() {
        // Rebinds with the globally selected camera and the current config's aspect mode.
        bindCameraSelector(CameraSettings.cameraSelector)
    }


    override fun cancelFocusJob() {
        super.cancelFocusJob()
        // Besides the base cleanup, this unbinds every use case from the provider and clears the
        // focus image.
        ProcessCameraProvider.getInstance(requireContext()).get().unbindAll()
        binding.focusRect.setImageBitmap(null)
    }

    override fun onShutterClicked() {
        println("[CAMERA][160] onShutterClicked, ${getCurrentConfig().captureMode}")
        // Single shot mode
        if (getCurrentConfig().captureMode == 0) {
            println("[CAMERA][162] onShutterClicked")
            imageCapture?.also { capture ->
                println("[CAMERA][164] onShutterClicked")
                takePicture(capture)
            }
        }
        // Countdown mode: a countdown already running gives way to the new one
        else {
            shutterJob?.cancel()
            // Example with captureMode 3: -1 is posted at once, then 3, 2, 1, 0 one second apart,
            // the picture is taken about four seconds after the press, and -2 follows.
            shutterJob = lifecycleScope.launch(Dispatchers.Main) {
                configViewModel.countdown.value = CountdownEvent(-1)

                for (count in getCurrentConfig().captureMode downTo 0) {
                    delay(1000)
                    configViewModel.countdown.value = CountdownEvent(count)

                }
                imageCapture?.let { takePicture(it) }
                configViewModel.countdown.value = CountdownEvent(-2)

                // Cleared on normal completion so cancelCountdown reports no active countdown.
                shutterJob = null
            }
        }
    }

    /**
     * Returns true only when an active countdown was stopped, which lets a back press be handled
     * by stopping the countdown.
     */
    fun cancelCountdown(): Boolean {
        if (shutterJob?.isActive == true) {
            shutterJob?.cancel()
            shutterJob = null
            configViewModel.countdown.value = CountdownEvent(-2, false)
            return true
        } else return false
    }

    override fun onPause() {
        super.onPause()
        // The countdown is stopped before the focus job so no capture fires after the camera is
        // unbound.
        cancelCountdown()
        cancelFocusJob()
    }

    open fun bindCameraSelector(selector: CameraSelector) {
        // aspectMode is passed as both mode and ratio, so one setting drives the preview option
        // and the crop ratio.
        applyCameraSelector(selector, getCurrentConfig().aspectMode, getCurrentConfig().aspectMode)
    }
    @SuppressLint("ClickableViewAccessibility", "UnsafeExperimentalUsageError")
    override fun applyCameraSelector(selector: CameraSelector, mode: Int, ratio: Int) {
        super.applyCameraSelector(selector, mode, ratio)

        // The resolution index follows the global front/back setting, not the selector argument.
        val previewSize =   if (CameraSettings.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) CameraSettings.resolutions.front else CameraSettings.resolutions.back
        // Initialize camera preview
        binding.viewFinder.apply {
            visibility = View.VISIBLE
            // Old observers are removed first so repeated binds do not stack duplicate STREAMING
            // handlers.
            previewStreamState.removeObservers(viewLifecycleOwner)
            // Notify camera is ready
            previewStreamState.observe(viewLifecycleOwner) { streamState ->
                when (streamState) {
                    PreviewView.StreamState.STREAMING -> {
                        configViewModel.preview.value = ResolutionChangeEvent(1,previewSize)
                    }
                    else -> {}
                }
            }
            scaleType = PreviewView.ScaleType.FILL_CENTER

            // Every touch is passed to the gesture detector and consumed, so the view handles no
            // other touch events.
            setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                return@setOnTouchListener true
            }
        }


        // Create configuration object for the viewfinder use case
        preview = Preview.Builder().apply {
            // Only mode 1 passes 16:9; every other mode passes 4:3.
            setTargetAspectRatio(if (mode == 1) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3)
        }.build()
        // Attaches the newly built preview to the viewfinder before it is bound below.
        preview!!.setSurfaceProvider(binding.viewFinder.surfaceProvider)

        // Bind use cases to camera
        lifecycleScope.launch(Dispatchers.Main) {
            val cameraProvider =
                ProcessCameraProvider.getInstance(requireContext()).await()

            val builder = ImageCapture.Builder().apply {
                // Reads the flash mode from the config, so a mode chosen before binding is carried
                // into the new capture.
                setFlashMode(getCurrentConfig().flashMode)
                setTargetAspectRatio(if (mode == 1) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3)

                // Index 0 caps output at 3840x2160, 1 at 1920x1080 and 2 at 1280x720; any other
                // index falls back to 3840x2160.
                val resolution = when (previewSize) {
                    0 ->{
                        Size(3840, 2160)
                    }
                    1 -> {
                        Size(1920, 1080)
                    }
                    2 -> {
                        Size(1280, 720)
                    }
                    else -> {
                        Size(3840, 2160)
                    }

                }
                setMaxResolution(resolution)
            }

            // Build the capture use case
            val capture = builder.build()
            // Crop the captured image to the selected aspect ratio
            capture.setCropAspectRatio(when (ratio) {
                // With aspectMode 2 the stream is 4:3 (only mode 1 asks for 16:9) and the saved
                // image is cropped to 1:1.
                0 -> Rational(3, 4) // 3:4 aspect ratio
                1 -> Rational(9, 16) // 9:16 aspect ratio
                else -> Rational(1, 1)
            })
            // Stored before binding, so it is set even if the binding below throws.
            imageCapture = capture

            try {
                // Releases the previous preview and capture so the new pair replaces them instead
                // of adding to them.
                cameraProvider.unbindAll()
                applyPreviewRatio(binding.root, binding.viewFinder.id, ratio)

                val camera = cameraProvider.bindToLifecycle(this@NormalCameraFragment, selector,preview, imageCapture)
                val control = camera.cameraControl
                // An unexpected zoomLevel throws here and is caught below, leaving cameraControl
                // and cameraInfo from the earlier bind.
                control.setLinearZoom(
                    when (getCurrentConfig().zoomLevel) {
                        0 -> 0.0f
                        1 -> 0.5f
                        2 -> 1.0f
                        else -> throw IllegalArgumentException("error zoom value")
                    }
                )
                cameraControl = control
                cameraInfo = camera.cameraInfo
                // Example: a compensation range of -12..12 gives offset -12 and scale 0.24, one
                // hundredth of the range.
                cameraInfo!!.exposureState.exposureCompensationRange.let { exposureRange ->
                    exposureOffset = exposureRange.lower
                    exposureScale = (exposureRange.upper - exposureRange.lower) / 100.0f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * False before any preview is built; otherwise asks the provider whether this preview is
     * bound.
     */
    override fun isPreviewBound(): Boolean {
        return preview?.let {
            ProcessCameraProvider.getInstance(requireContext()).get()
                .isBound(it)
        } ?: false

    }


    /**
     * Writes a photo to a new output file; on success the file is scanned and its Uri is posted to
     * configViewModel.photo.
     */
    open fun takePicture(imageCapture: ImageCapture) {
        println("[CAMERA][181] takePicture, $imageCapture")
        configViewModel.startCapture()


        // Create output file to hold the image
        val photoFile = configViewModel.createOutputFile()

        // Setup image capture metadata
        val metadata = ImageCapture.Metadata().also {
            it.isReversedHorizontal = CameraSettings.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA  // Mirror image when using the front camera
        }

        // Create output options object which contains file + metadata

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build()

        // Only 90, 180 and -90 choose a rotation; every other orientation value uses ROTATION_0.
        val rotation = when (orientation) {
            90 -> Surface.ROTATION_90
            180 -> Surface.ROTATION_180
            -90 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }

        // Rotate the crop aspect ratio to match the target rotation: ImageCapture turns a crop
        // ratio that is already set when the rotation changes.
        imageCapture.targetRotation = rotation

        // Setup image capture listener which is triggered after photo has been taken
        val callback = object : ImageCapture.OnImageSavedCallback {
            // Failures are only printed; photo is not posted, so observers receive no Uri.
            override fun onError(exception: ImageCaptureException) {
                exception.printStackTrace()
                println("[CAMERA][198] onError, ${exception.message}")
            }

            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // Falls back to the output file's Uri when the result carries none.
                val savedUri = outputFileResults.savedUri ?: Uri.fromFile(photoFile)
                this@NormalCameraFragment.scanMediaFile(savedUri)
                configViewModel.photo.postValue(savedUri)
                println("[CAMERA][209] onImageSaved")
            }
        }
        imageCapture.takePicture(outputOptions, executor, callback)
    }

    /**
     * Recording is not supported here; the override does nothing.
     */
    override fun onRecordClicked() {}
}
