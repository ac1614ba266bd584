/*
 * Receives recorder callbacks and applies them to the owning fragment. A finished recording starts
 * first-frame extraction for the fragment's videoPath on the config view model's IO scope. When
 * the camera thread stops, a pending finish is completed, and zoom changes update the fragment's
 * zoom fields.
 */
package app.camera.fragment

import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.camera.event.CameraUiEvent
import app.camera.fragment.GPUVideoRecorderFragment.Owner
import app.viewmodel.ExtractFirstFrame
import gpu.recorder.CameraRecordListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CameraCallbacks(val owner: Owner) : CameraRecordListener {
    override fun onRecordStart() {
    }

    override fun onVideoFileReady() {
    }

    override fun onRecordComplete() {
        // Nothing happens when videoPath is null. The extraction runs in viewModelScope, so it is
        // tied to the view model's lifetime rather than the fragment's lifecycle.
        owner.fragment.run {
            videoPath?.let { path ->
                val configViewModel = getConfigViewModel()
                configViewModel.viewModelScope.launch(Dispatchers.IO) {
                    ExtractFirstFrame(configViewModel, path)()
                }
            }
        }
    }

    override fun onError(exception: Exception) {
        Log.e("GPUCameraRecorder", exception.toString());
    }

    override fun onCameraThreadFinish() {
        owner.fragment.run {
            // finishRecording runs only if a finish was requested before the camera thread
            // stopped. The flag is cleared either way, so a later thread finish does not repeat
            // it.
            if (isFinishPending) {
                lifecycleScope.launch(Dispatchers.Main) {
                    finishRecording()
                }
            }
            isFinishPending = false
        }
    }

    override fun onGetFlashSupport(hasSupport: Boolean) {
        owner.fragment.run {
            lifecycleScope.launch(Dispatchers.Main) {
            }
        }
    }

    override fun onChangeZoom(currentZoom: Int, maxZoom: Int) {
        owner.fragment.run {
            // This is float division, so a maxZoom of 0 gives Infinity (or NaN at zero zoom)
            // instead of throwing.
            zoom = currentZoom
            // Worked example: maxZoom 60 and currentZoom 20 give 20 * 100 / 60 ≈ 33.3.
            zoomPercent = currentZoom * 100f / maxZoom
        }
    }

    override fun onPreviewStarted() {
        owner.fragment.getConfigViewModel().resolutionEvents.value = CameraUiEvent.ResolutionChangeEvent(2, 0)
    }
}
