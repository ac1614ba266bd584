/*
 * Robolectric tests of the camera screen's video page, each run between the host setup and
 * teardown of CameraScreenTest. open() brings up the screen, taps the tab at position 1 and waits
 * until the page streams with a bound camera, so every test that touches a control calls it first.
 * The tests cover a missing microphone permission, a full recording through to the saved and
 * scanned file, the screen's reaction to recording events sent straight into the view model, the
 * flash and resolution buttons, and the mapping of quality codes.
 */
package com.torteren.camera

import android.Manifest
import android.net.Uri
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import app.camera.CameraConfig
import app.camera.event.CameraUiEvent
import app.camera.fragment.VideoCameraFragment
import app.camera.state.RecordingState
import java.io.File
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class VideoTest : CameraScreenTest() {
    /**
     * The cast at the end fails if the page at position 1 is not a VideoCameraFragment.
     */
    private fun open(): VideoCameraFragment {
        activity = TestHost.openCamera()
        TestHost.tapTab(activity, 1)
        // the page binds its camera again once it is shown: controls act on a bound camera
        TestHost.settle(1000)
        // waitFor gives up without failing after 20 s, so a camera that never binds shows up only
        // in a later step.
        TestHost.waitFor { TestHost.streaming(activity.currentFragment) && activity.currentFragment!!.isCameraBound }
        return activity.currentFragment as VideoCameraFragment
    }

    @Test
    fun withoutTheMicrophoneTheShutterAsksForItAndDoesNotRecord() {
        open()
        // The host granted only CAMERA and storage, so this tap must ask for RECORD_AUDIO instead
        // of starting a recording.
        activity.binding.shutter.performClick()
        TestHost.settle(100)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(activity.isRecording)
        assertFalse(activity.binding.shutter.isSelected)
    }

    @Test
    fun theShutterRecordsAVideoThatIsScannedAndShownOnTheThumbnail() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        activity.binding.shutter.performClick()
        val timer = activity.binding.recordingTimer
        val seconds = mutableListOf<String>()
        // Each new timer text is kept in the order seen, so a skipped second or any other text
        // shown would make the list differ from the three expected.
        TestHost.waitFor { timer.text.toString().also { if (it !in seconds) seconds += it } == "00:02" }
        assertEquals(listOf("00:00", "00:01", "00:02"), seconds)
        assertTrue(activity.isRecording && activity.binding.shutter.isSelected)
        assertEquals(View.GONE, activity.binding.tabLayout.visibility)

        activity.binding.shutter.performClick()
        TestHost.waitFor { activity.cameraViewModel.savedUris.value != null }
        TestHost.settle(100)
        assertFalse(activity.isRecording)
        assertEquals(View.VISIBLE, activity.binding.tabLayout.visibility)
        // The saved Uri is a file Uri here, so its path is the recording's file.
        val file = File(activity.cameraViewModel.savedUris.value!!.path!!)
        assertTrue(file.name.endsWith(".mp4") && file.length() > 0)
        assertEquals(File(activity.cameraViewModel.outputDirectory()), file.parentFile)
        assertTrue(file.absolutePath in ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(Uri.fromFile(file), activity.binding.thumbnailView.tag)
    }

    @Test
    fun theRecordingScreenFollowsTheRecordingsEvents() {
        // the time counts from 00:00 in a zone that is off the hour too
        val zone = TimeZone.getDefault()
        // Read as a clock time in this UTC+5:30 zone, 75 s would show 31:15 instead of 01:15.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try { recordingScreen() } finally { TimeZone.setDefault(zone) }
    }

    private fun recordingScreen() {
        open()
        val events = activity.cameraViewModel.events
        // Each assert follows its event without running the looper, so the screen must update as
        // soon as the value is set.
        events.value = CameraUiEvent.ShutterStateEvent(RecordingState.RECORDING)
        with(activity.binding) {
            assertTrue(activity.isRecording && shutter.isSelected)
            // The order is tool bar, tabs, camera switch, timer; only the tool bar keeps its space
            // while hidden.
            assertEquals(listOf(View.INVISIBLE, View.GONE, View.GONE, View.VISIBLE),
                listOf(topToolBar, tabLayout, cameraSwitch, recordingTimer).map { it.visibility })
            assertEquals("00:00", recordingTimer.text)
            for (second in 1L..2L) events.value = CameraUiEvent.RecordingTimeEvent(second)
            assertEquals("00:02", recordingTimer.text)
            events.value = CameraUiEvent.RecordingTimeEvent(75)
            assertEquals("01:15", recordingTimer.text)

            events.value = CameraUiEvent.ShutterStateEvent(RecordingState.IDLE)
            assertFalse(activity.isRecording || shutter.isSelected)
            assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE),
                listOf(topToolBar, tabLayout, cameraSwitch, recordingTimer).map { it.visibility })
        }
    }

    @Test
    fun flashOnLightsTheTorchAndTheResolutionButtonChangesTheQuality() {
        open()
        activity.binding.funcFlash.performClick() // auto to on
        val back = ProcessCameraProvider.getInstance(app).get().availableCameraInfos
            .first { it.lensFacing == CameraSelector.LENS_FACING_BACK }
        TestHost.waitFor { back.torchState.value == TorchState.ON }
        assertEquals(TorchState.ON, back.torchState.value)

        activity.binding.funcVideoResolution.performClick() // 1080p to 720p
        // Index 2 is the code that sizeFor maps to Quality.HD, which matches the resolution_hd
        // icon checked below.
        TestHost.waitFor { activity.resolutionIndex == 2 }
        TestHost.settle(300)
        assertEquals(R.drawable.resolution_hd, shadowOf(activity.binding.funcVideoResolution.drawable).createdFromResId)
    }

    @Test
    fun videoQualityCodesMapToRecorderQualities() {
        assertEquals(listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD, Quality.FHD), (0..4).map(CameraConfig::sizeFor))
    }
}
