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
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.camera.CameraSettings
import app.camera.config.CameraConfig
import app.camera.databinding.FragmentNormalCameraBinding
import app.camera.event.CameraEvent
import app.camera.event.CameraUiEvent.CountdownEvent
import app.camera.event.CameraUiEvent.ResolutionChangeEvent
import com.torteren.camera.R
import i.d.a.e.d2
import i.d.b.a2
import i.d.b.b0
import i.d.b.b2
import i.d.b.f3
import i.d.b.m2
import i.d.b.r3.f1
import i.d.b.r3.o0
import i.d.b.r3.r0
import i.d.b.r3.t0
import i.d.b.r3.u0
import i.d.b.u2
import i.d.c.c
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

@SuppressLint("RestrictedApi")
open class NormalCameraFragment : ZoomableCameraFragment() {
    var preview: f3? = null
    var cameraInfo: a2? = null
    var imageCapture: m2? = null


    var shutterJob: Job? = null

    /**
     * Looks up views in order and records the id being searched, so the exception names the first
     * view that is missing.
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


    /**
     * Back press is consumed only while a countdown is running.
     */
    override fun handleBackPressed(): Boolean {
        return stopRecording()
    }


    override fun getCurrentConfig(): CameraConfig {
        val tag = this::class.java.simpleName
        // Keyed by the runtime class name, so each subclass keeps its own config; a new one starts
        // with aspectMode 0.
        if (!configViewModel.configs.containsKey(tag)) {
            configViewModel.configs[tag] = CameraConfig().apply { aspectMode = 0 }
        }
        return configViewModel.configs[tag] ?: throw IllegalStateException("No current config on $tag")
    }

    override fun getFocusView(): ImageView = binding.focusRect

    override fun getPreviewView(): View {
        return binding.viewFinder
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return binding.root
    }

    override fun onEvent(event: CameraEvent) {
        if (event is CameraEvent.FlashModeChanged) {
            val config = getCurrentConfig()
            val flashMode = event.flashMode
            config.flashMode = flashMode
            // The config keeps the new flash mode before validation, and an out-of-range mode
            // throws only while imageCapture is set.
            imageCapture?.let { c ->
                when (flashMode) {
                    0, 1, 2 -> {
                        synchronized(c.q) {
                            c.r = flashMode
                            c.F()
                        }
                    }

                    else -> throw IllegalArgumentException("Invalid flash mode: $flashMode")
                }
            }
        }


        // Handle aspect ratio change
        else if (event is CameraEvent.AspectModeChanged) {
            getCurrentConfig().aspectMode = event.value
            // Rebinds only when a preview is already bound; otherwise the new aspect mode applies
            // at the next bind.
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
            cameraControl?.d(event.value)

        }

    }

    override fun onCameraReset() {
        bindCameraSelector(CameraSettings.cameraSelector)
    }


    override fun cancelFocusJob() {
        super.cancelFocusJob()
        c.b(requireContext()).get().e()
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
        // Countdown mode
        else {
            shutterJob = lifecycleScope.launch(Dispatchers.Main) {
                // -1 marks the countdown start and -2 its end; a cancel sends -2 with false
                // instead.
                configViewModel.countdown.value = CountdownEvent(-1)

                // Counts from captureMode down to 0, one second per step, so captureMode 3 shows
                // 3, 2, 1, 0 and fires after 4 seconds.
                for (count in getCurrentConfig().captureMode downTo 0) {
                    delay(1000)
                    configViewModel.countdown.value = CountdownEvent(count)

                }
                // Read after the countdown, so a rebind during the delay uses the newer capture
                // instance.
                imageCapture?.let { takePicture(it) }
                configViewModel.countdown.value = CountdownEvent(-2)

                // Cleared on normal completion so stopRecording reports no active countdown.
                shutterJob = null
            }
        }
    }

    fun stopRecording(): Boolean {
        if (shutterJob?.isActive == true) {
            shutterJob?.cancel()
            shutterJob = null
            configViewModel.countdown.value = CountdownEvent(-2, false)
            return true
        } else return false
    }

    override fun onPause() {
        super.onPause()
        // Cancels a pending countdown so no capture fires after the fragment pauses.
        stopRecording()
        cancelFocusJob()
    }

    open fun bindCameraSelector(selector: b2) {
        // aspectMode is passed as both mode and rotation, so one setting drives the preview option
        // and the crop ratio.
        applyCameraSelector(selector, getCurrentConfig().aspectMode, getCurrentConfig().aspectMode)
    }
    @SuppressLint("ClickableViewAccessibility", "UnsafeExperimentalUsageError")
    override fun applyCameraSelector(selector: b2, mode: Int, rotation: Int) {
        super.applyCameraSelector(selector, mode, rotation)

        // The front selector reads its resolution index from the front settings, all others from
        // the back.
        val previewSize =   if (CameraSettings.cameraSelector == b2.b) CameraSettings.resolutions.front else CameraSettings.resolutions.back
        // Initialize camera preview
        binding.viewFinder.apply {
            visibility = View.VISIBLE
            // This runs on every rebind, so older observers are dropped first to avoid stacking
            // duplicate ResolutionChangeEvents.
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

            // Every touch is consumed after the gesture detector sees it.
            setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                return@setOnTouchListener true
            }
        }


        // Create configuration object for the viewfinder use case
        preview = f3.b_2().apply {
            // Only mode 1 passes 1; every other mode passes 0.
            g(if (mode == 1) 1 else 0)
        }.e()
        preview!!.B(binding.viewFinder.surfaceProvider)

        // Bind use cases to camera
        lifecycleScope.launch(Dispatchers.Main) {
            val cameraProvider =
                c.b(requireContext()).await()

            val builder = m2.c(f1.B()).apply {
                a.D(r0.u, o0.c.OPTIONAL, getCurrentConfig().flashMode)
                a.D(u0.b, o0.c.OPTIONAL, mode)

                // Unknown resolution indices fall back to 3840x2160, the same size as index 0.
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
                a.D(u0.f, o0.c.OPTIONAL, resolution)
            }

            // Validate the configuration and build the capture use case
            if (builder.a.g(u0.b, null) != null && builder.a.g(u0.d, null) != null) {
                throw IllegalArgumentException("Cannot use both setTargetResolution and setTargetAspectRatio on the same config.")
            }
            val bufferFormat = builder.a.g(r0.x, null)
            if (bufferFormat != null) {
                i.j.b.e.k(builder.a.g(r0.w, null) == null, "Cannot set buffer format with CaptureProcessor defined.")
                builder.a.D(t0.a, o0.c.OPTIONAL, bufferFormat)
            } else if (builder.a.g(r0.w, null) != null) {
                builder.a.D(t0.a, o0.c.OPTIONAL, 35)
            } else {
                builder.a.D(t0.a, o0.c.OPTIONAL, 256)
            }
            val capture = m2(builder.d())
            val targetResolution = builder.a.g(u0.d, null)
            if (targetResolution != null) {
                capture.s = Rational(targetResolution.width, targetResolution.height)
            }
            i.j.b.e.k(builder.a.g(r0.y, 2) >= 1, "Maximum outstanding image count must be at least 1")
            i.j.b.e.m(builder.a.g(i.d.b.s3.e.n, i.b.a.n()), "The IO executor can't be null")
            if (builder.a.c(r0.u)) {
                val flashMode = builder.a.b(r0.u)
                if (flashMode != 0 && flashMode != 1 && flashMode != 2) {
                    throw IllegalArgumentException("The flash mode is not allowed to set: $flashMode")
                }
            }
            // Crop the captured image to the selected aspect ratio
            capture.s = when (rotation) {
                0 -> Rational(3, 4) // 3:4 aspect ratio
                1 -> Rational(9, 16) // 9:16 aspect ratio
                else -> Rational(1, 1)
            }
            // Assigned before binding, so imageCapture is replaced even if the binding below
            // fails.
            imageCapture = capture

            try {
                cameraProvider.e()
                applyPreviewRatio(binding.root, binding.viewFinder.id, rotation)

                val camera = cameraProvider.a(this@NormalCameraFragment, selector,preview, imageCapture) as LifecycleCamera
                val control = camera.i_3.l()
                control.d(
                    when (getCurrentConfig().zoomLevel) {
                        0 -> 0.0f
                        1 -> 0.5f
                        2 -> 1.0f
                        else -> throw IllegalArgumentException("error zoom value")
                    }
                )
                cameraControl = control
                cameraInfo = camera.f()
                (cameraInfo!!.g() as d2).a().let { exposureRange ->
                    zoomOffset = exposureRange.lower
                    // Splits the range into 100 steps; a lower bound of 1.0 and an upper of 5.0
                    // give a scale of 0.04 per step.
                    zoomScale = (exposureRange.upper - exposureRange.lower) / 100.0f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun isPreviewBound(): Boolean {
        return preview?.let {
            c.b(requireContext()).get()
                .c(it)
        } ?: false

    }


    open fun takePicture(imageCapture: m2) {
        println("[CAMERA][181] takePicture, $imageCapture")
        configViewModel.startCapture()


        // Create output file to hold the image
        val photoFile = configViewModel.createOutputFile()

        // Setup image capture metadata
        val metadata = m2.i_2().also {
            it.a = CameraSettings.cameraSelector == b2.b  // Mirror image when using the front camera
        }

        // Create output options object which contains file + metadata

        val outputOptions = m2.l_2(photoFile, null, null, null, null, metadata)

        // Any other value, including 270, maps to ROTATION_0.
        val rotation = when (orientation) {
            90 -> Surface.ROTATION_90
            180 -> Surface.ROTATION_180
            -90 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }

        // Rotate the crop aspect ratio to match the target rotation
        val targetRotation = imageCapture.h()
        // Adjusts the crop ratio only when this call returns true and a ratio is already set.
        if (imageCapture.w(rotation) && imageCapture.s != null) {
            val cameraDisplayDiff = abs(i.b.a.v(rotation) - i.b.a.v(targetRotation))
            imageCapture.s = i.b.a.k(cameraDisplayDiff, imageCapture.s)
        }

        // Setup image capture listener which is triggered after photo has been taken
        val callback = object : m2.k_2 {
            override fun b(exception: u2) {
                exception.printStackTrace()
                println("[CAMERA][198] onError, ${exception.message}")
            }

            override fun a(outputFileResults: m2.m_2) {
                // Falls back to the output file's URI when the result carries none.
                val savedUri = outputFileResults.a ?: Uri.fromFile(photoFile)
                this@NormalCameraFragment.scanMediaFile(savedUri)
                configViewModel.photo.value = savedUri
                println("[CAMERA][209] onImageSaved")
            }
        }
        imageCapture.F.execute(b0(imageCapture, outputOptions, executor, callback))
    }

    override fun onRecordClicked() {}
}
